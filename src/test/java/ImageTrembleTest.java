/*
 * JUnit tests that drive ImageTremble through Ui on the Swing event thread. Each test starts the
 * program as a window, or as an applet given a host stub, then presses its buttons, slider or
 * mouse wheel and checks the source image img, the converted image img2 and the selected method
 * met. Pixel tests feed it XY, whose red and green channels record each pixel's origin, so any
 * converted pixel can be traced back to its source. Some conversions are called directly on bare
 * instances. The @AfterEach step disposes every window, so no test's Ui.await can find a frame or
 * dialog left by an earlier test.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Image;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

@SuppressWarnings("removal")
class ImageTrembleTest {
	/**
	 * The offset of 64 keeps 64+x and 64+y inside a byte, since x < 100 and y < 80.
	 */
	static final int W = 100, H = 80;
	/** R and G tell where a pixel came from; B is a 64/191 checkerboard, so a blur shows in it. */
	static final BufferedImage XY = Ui.image(W, H, (x, y) -> (64+x)<<16 | (64+y)<<8 | ((x+y)%2 == 0 ? 64 : 191));
	/**
	 * IN lists XY's pixels row by row at index y*W+x; it is both the expected input and what the
	 * henkan calls are fed directly.
	 */
	static final int[] IN = Ui.pixels(XY);

	@AfterEach void close() {Ui.closeAll();}

	/**
	 * Passing a null observer means an image that has not finished loading reports -1 and fails
	 * the check.
	 */
	static void assertSize(int w, int h, Image img) {
		assertEquals(w, img.getWidth(null));
		assertEquals(h, img.getHeight(null));
	}

	/**
	 * With param0 0, sample slots 5 and 10 are empty and all the others are loaded. Slot 4 is the
	 * image shown, method 5 is selected, and the first conversion gives a 400x300 image with a
	 * white top-left pixel.
	 */
	@Test void startsAsWindowWithSamplesAndFirstConversion() {
		ImageTremble t = Ui.start(0);
		for(int i = 0; i < t.NIMG; i++) assertEquals(i == 5 || i == 10, t.imgS[i] == null, t.fimg[i]);
		assertSame(t.imgS[4], t.img);
		assertEquals(5, t.met);
		assertSize(400, 300, t.img2);
		assertEquals(0xFFFFFF, Ui.pixels(t.img2)[0] & 0xFFFFFF);
	}

	/** Starts the applet as its host does, counting the calls for the document base. */
	static ImageTremble applet(URL base, int[] calls) {
		// appletMode is static and so shared by all tests; Ui.start sets it back to 0.
		ImageTremble.appletMode = 1;
		ImageTremble t = Ui.edt(() -> new ImageTremble());
		// The stub has to be in place before init, because the document-base requests go to it;
		// calls[0] counts them.
		t.setStub(new AppletStub() {
			public boolean isActive() {return true;}
			public URL getDocumentBase() {calls[0]++; return base;}
			public URL getCodeBase() {return base;}
			public String getParameter(String name) {return null;}
			public AppletContext getAppletContext() {return null;}
			public void appletResize(int width, int height) {}
		});
		// init and start run in one event-thread step, in the order a host calls them.
		Ui.edt(() -> {t.init(); t.start();});
		return t;
	}

	@Test void startsAsAppletThroughItsHost() throws Exception {
		int[] calls = {0};
		// The base is two directories up, where the img folder lives. Nine document-base requests
		// and a loaded sample 9 are expected, and in applet mode slot 10 is a disabled pattern
		// button.
		ImageTremble t = applet(new File("../..").getCanonicalFile().toURI().toURL(), calls);
		Ui.show(t);
		assertEquals(9, calls[0]);
		assertNotNull(t.imgS[9]);
		assertEquals("pattern", t.rb1[10].getText());
		assertFalse(t.rb1[10].isEnabled());
		assertSize(400, 300, t.img2);
	}

	@Test void missingStartSampleLeavesTheOthersAndNoImage(@TempDir File dir) throws Exception {
		File img = new File(dir, "img");
		img.mkdir();
		// Copying img without bigarch.jpg removes the starting sample. img then stays null and
		// rb1[4] is disabled, but samples 6 to 9 still load. henkan produces no image until
		// another sample is clicked.
		for(File f : new File("../../img").listFiles())
			if(!f.getName().equals("bigarch.jpg")) Files.copy(f.toPath(), new File(img, f.getName()).toPath());
		ImageTremble t = applet(dir.toURI().toURL(), new int[1]);
		assertNull(t.img);
		assertFalse(t.rb1[4].isEnabled());
		for(int i : new int[] {6, 7, 8, 9}) assertNotNull(t.imgS[i], t.fimg[i]);
		Ui.edt(() -> t.henkan());
		assertNull(t.img2);
		Ui.edt(() -> t.rb1[6].doClick());
		assertNotNull(t.img2);
	}

	@Test void sampleButtonShowsAndConvertsTheSample() {
		ImageTremble t = Ui.start(0);
		// img2 is cleared first, so the 400x300 result can only come from the click's own
		// conversion.
		t.img2 = null;
		Ui.edt(() -> t.rb1[0].doClick());
		assertSame(t.imgS[0], t.img);
		assertSize(400, 300, t.img2);
	}

	@Test void textButtonDrawsTheFieldInRed() {
		ImageTremble t = Ui.start(0);
		// Button 5 draws the field's text in 0xCC0000 on an image the size of panel p11c; an empty
		// field leaves no pixel of that colour.
		Ui.edt(() -> {t.tfM.setText("Walk"); t.rb1[5].doClick();});
		assertSize(t.p11c.getWidth(), t.p11c.getHeight(), t.img);
		assertTrue(Ui.count(t.img, 0xCC0000) > 100);
		assertNotNull(t.img2);
		Ui.edt(() -> {t.tfM.setText(""); t.rb1[5].doClick();});
		assertEquals(0, Ui.count(t.img, 0xCC0000));
	}

	@Test void fileButtonScalesATallImageAndCancelOrABadFileKeepsTheImage(@TempDir File dir) throws Exception {
		File file = new File(dir, "tall.png");
		ImageIO.write(Ui.image(500, 800, (x, y) -> 0x3366CC), "png", file);
		ImageTremble t = Ui.start(0);
		// A 500x800 image scales by 600/800 = 0.75 to 375x600, as the label reports.
		Ui.choose(() -> t.rb1[10].doClick(), file);
		Ui.edt(() -> t.p11c.paintImmediately(t.p11c.getVisibleRect()));
		assertTrue(t.lab11.getText().contains("375 x 600"), t.lab11.getText());
		assertTrue(t.lab11.getText().contains("orig.size:500x800"), t.lab11.getText());
		Image loaded = t.img;
		// Cancelling keeps the very same image object.
		Ui.choose(() -> t.rb1[10].doClick(), null);
		assertSame(loaded, t.img);
		File text = new File(dir, "text.png");
		Files.writeString(text.toPath(), "no image");
		// A file holding text and a missing file both keep img, yet img2 is still recomputed each
		// time.
		for(File bad : new File[] {text, new File(dir, "none.png")}) {
			t.img2 = null;
			Ui.choose(() -> t.rb1[10].doClick(), bad);
			assertSame(loaded, t.img, bad.getName());
			assertNotNull(t.img2, bad.getName());
		}
	}

	@Test void patternButtonMakesTheLinePattern() {
		// With param0 1, slot 10 is labelled pattern. Its image fills the panel's w x h and must
		// contain blue, red, green and magenta.
		ImageTremble t = Ui.start(1);
		assertEquals("pattern", t.rb1[10].getText());
		Ui.edt(() -> t.rb1[10].doClick());
		assertSize(t.w, t.h, t.img);
		for(Color c : new Color[] {Color.BLUE, Color.RED, Color.GREEN, Color.MAGENTA})
			assertTrue(Ui.count(t.img, c.getRGB() & 0xFFFFFF) > 0, c.toString());
	}

	/** Each method button converts XY at width 5 by its own rule. */
	@Test void methodButtonsConvertByTheirRules() {
		ImageTremble t = Ui.start(0);
		t.img = XY;
		// c is the centre pixel (50, 40): 40*100 + 50 = 4050.
		int c = (H/2)*W + W/2;
		for(int m = 0; m < 9; m++) {
			int mm = m;
			Ui.edt(() -> t.rb2[mm].doClick());
			assertEquals(m, t.met);
			int[] out = Ui.pixels(t.img2);
			assertEquals(W*H, out.length);
			boolean changed = false;
			for(int i = 0; i < out.length; i++) {
				// x1 and y1 recover a pixel's source column and row by subtracting 64 from red and
				// green.
				int x = i%W, y = i/W, x1 = (out[i]>>16&255)-64, y1 = (out[i]>>8&255)-64;
				changed |= out[i] != IN[i];
				// Method 8 must return the input pixel from the same row at column x1, so rows
				// move only sideways.
				if(m == 8) assertEquals(IN[y*W+x1], out[i], "row kept at "+i);
				else if(m <= 2) {                          // copies of nearby pixels (2 leaves some empty)
					// Method 2 may leave pixels at 0, and those are skipped. Every other pixel
					// must exactly match IN at its recovered origin, within the width of 5.
					if(m == 2 && out[i] == 0) continue;
					assertTrue(Math.abs(x1-x) <= 5 && Math.abs(y1-y) <= 5 && out[i] == IN[y1*W+x1], "method "+m+" at "+i);
				}
				else if(m == 3)                            // colour offsets within ±64 in place
					for(int s = 0; s < 24; s += 8) assertTrue(Math.abs((out[i]>>s&255) - (IN[i]>>s&255)) <= 64);
				else if(m == 4)                            // averages of a window within ±5
					assertTrue(Math.abs(x1-x) <= 5 && Math.abs(y1-y) <= 5 && (out[i]&255) >= 64 && (out[i]&255) <= 191);
			}
			// Each method has to change at least one pixel, so a button that leaves img2 an
			// unchanged copy fails.
			assertTrue(changed, "method "+m);
			if(m >= 5 && m <= 7) {                       // centre sharp; A blurs by distance, H by x, V by y
				// Methods 5 to 7 keep the centre pixel unchanged. Pixel (0, 40) may stay unchanged
				// only under method 7, and pixel (80, 0) only under method 6.
				assertEquals(IN[c], out[c]);
				assertEquals(m != 7, out[H/2*W] != IN[H/2*W], "(0, 40), method "+m);
				assertEquals(m != 6, out[80] != IN[80], "(80, 0), method "+m);
			}
		}
	}

	@Test void sliderAndWheelSetTheStrength() {
		ImageTremble t = Ui.start(0);
		Ui.edt(() -> t.slTh.setValue(12));
		assertEquals(12, t.thVal);
		assertEquals("変動幅： 12 ", t.lab01.getText());
		// Each pair is a wheel rotation and the expected slider value. Starting from 12: 12+3 =
		// 15; 15−30 clamps to 0; 0+40 clamps to 20. One unit moves the slider by one, and thVal
		// follows the slider each time.
		int[][] wheel = {{3, 15}, {-30, 0}, {40, 20}};
		for(int[] r : wheel) {
			Ui.edt(() -> t.p12c.dispatchEvent(new MouseWheelEvent(t.p12c, MouseWheelEvent.MOUSE_WHEEL, 0, 0, 10, 10, 0, false,
					MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, r[0])));
			assertEquals(r[1], t.slTh.getValue());
			assertEquals(r[1], t.thVal);
		}
	}

	@Test void sepiaTurnsEachPixelBrown() {
		ImageTremble t = Ui.start(0);
		t.img = XY;
		Ui.edt(() -> t.slTh.setValue(0));           // method 5 at width 0 changes nothing
		Ui.edt(() -> t.chk1.doClick());
		int[] out = Ui.pixels(t.img2);
		for(int i = 0; i < out.length; i++) {
			// The expected brightness is the 0.299/0.587/0.114 weighted sum plus 0.5, rounded. Red
			// takes it whole, green takes 74/107 of it and blue 43/107, with integer division; a
			// brightness of 107 gives 0x6B4A2B.
			int m = (int)Math.round(0.299*(IN[i]>>16&255) + 0.587*(IN[i]>>8&255) + 0.114*(IN[i]&255) + 0.5);
			assertEquals(0xFF000000 | m<<16 | m*74/107<<8 | m*43/107, out[i]);
		}
	}

	static ImageTremble bare(int thVal) {
		ImageTremble t = new ImageTremble();
		// Only pgw, pgh and thVal are set; the direct henkan calls read them as the grid size and
		// the width.
		t.pgw = W;  t.pgh = H;  t.thVal = thVal;
		return t;
	}

	@Test void zeroWidthChangesNothingAndHalfWavinessKeepsRows() {
		int[] out = new int[W*H];
		bare(0).henkan0(IN, out);
		assertArrayEquals(IN, out);
		bare(0).henkan5(IN, out = new int[W*H], 0);
		assertArrayEquals(IN, out);
		// henkan8 at width 10 also returns an exact copy of this input.
		bare(10).henkan8(IN, out = new int[W*H]);
		assertArrayEquals(IN, out);
	}

	@Test void blurAveragesItsWindowClippedAtTheEdges() {
		ImageTremble t = bare(1);
		t.pgw = t.pgh = 3;
		t.rand = new Random() {public int nextInt(int bound) {return bound-1;}};  // always the widest window
		int[] in = new int[9], out = new int[9];
		// A 3x3 grid has 90 in the red channel of the centre only. The widest window at width 1 is
		// each pixel's neighbourhood clipped to the grid: a corner averages 4 pixels (90/4 = 22),
		// an edge 6 (90/6 = 15), the centre 9 (90/9 = 10).
		in[4] = 90<<16;
		t.henkan4(in, out);
		int[] want = {22, 15, 22, 15, 10, 15, 22, 15, 22};
		for(int i = 0; i < 9; i++) assertEquals(0xFF000000 | want[i]<<16, out[i]);
	}

	@Test void dioramaBlurStartsAtTheBoundary() {
		int[] out = new int[W*H];
		bare(5).henkan5(IN, out, 0);                 // corner distance 64, 75 % of it sharp: 48
		// at47 lies 47 pixels right of centre (50, 40), inside the sharp 48, while the next pixel,
		// at 48, must already change.
		int at47 = H/2*W + W/2+47;
		assertEquals(IN[at47], out[at47]);
		assertNotEquals(IN[at47+1], out[at47+1]);
	}

	@Test void colourTrembleStaysWithinTheScaledWidthAndClampsAtWhite() {
		int[] grey = new int[W*H], out = new int[W*H];
		Arrays.fill(grey, 0xFF808080);
		bare(10).henkan3(grey, out);                 // 256·10/20 = 128
		boolean wide = false;
		for(int p : out) for(int s = 0; s < 24; s += 8) {
			// Offsets from grey 128 are even and within ±128, except 127, where 128+128 is clamped
			// to 255.
			int d = (p>>s&255) - 128;
			assertTrue(d >= -128 && (d%2 == 0 || d == 127) && d <= 127, "offset "+d);   // 128+128 clamps to 255
			wide |= Math.abs(d) > 64;
		}
		// At least one offset beyond 64 shows the width is scaled as 256·10/20, wider than the
		// 256·5/20 = 64 of the method test.
		assertTrue(wide);
		Arrays.fill(grey, 0xFFFFFFFF);
		bare(10).henkan3(grey, out);
		// White at 255 less the widest offset of 128 gives 127, the lowest value allowed.
		for(int p : out) for(int s = 0; s < 24; s += 8) assertTrue((p>>s&255) >= 127, "white became "+(p>>s&255));
	}

	@Test void marginsKeepTheImageRatio() {
		ImageTremble t = new ImageTremble();
		t.img = Ui.image(400, 300, (x, y) -> 0);
		// Each row is panel width, panel height, then the expected dx and dy. The 400x300 image
		// fits the panel less 5 on each side. For 340x400: scale 330/400, height 247.5, and
		// (400−247.5)/2 gives 76. For 600x200: scale 190/300, width 253.3, and (600−253.3)/2 gives
		// 173.
		int[][] panels = {{340, 400, 5, 76}, {600, 200, 173, 5}};
		for(int[] p : panels) {
			t.w = p[0];  t.h = p[1];  t.thVal0 = -1;
			t.henkan();
			assertEquals(p[2], t.dx);
			assertEquals(p[3], t.dy);
		}
	}

	@Test void fileFiltersAcceptTheirKinds() {
		ImageTremble t = new ImageTremble();
		String[] names = {"a.dat", "a.jpg", "a.png"};
		// Kind 0 accepts .dat, kind 1 accepts .dat and .jpg, and kind 2 accepts only .jpg; none of
		// them accepts .png, and all three accept the directory ".".
		boolean[][] want = {{true, false, false}, {true, true, false}, {false, true, false}};
		for(int k = 0; k < 3; k++) {
			ImageTremble.MyFilter f = t.new MyFilter(k);
			for(int i = 0; i < 3; i++) assertEquals(want[k][i], f.accept(new File(names[i])), k+" "+names[i]);
			assertTrue(f.accept(new File(".")));
		}
	}
}
