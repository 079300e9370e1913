/*
 * Tests for the drawing dialog opened by ImageTremble's button 9. They drive it with queued mouse
 * events and button clicks, and answer its modal choosers and messages through Ui. Shapes become
 * rows of dd, with na counting the rows in use and a negative first value marking a row as
 * deleted. The tests cover picking, moving, deleting and undo, saving to .dat and JPEG, grid
 * input, the arc and distance helpers, and closing with btnE, which hands the shapes to
 * ImageTremble as its source image.
 */
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class MyDialogCADTest {
	/**
	 * A fresh directory per test holds the saved .dat and JPEG files.
	 */
	@TempDir File dir;

	@AfterEach void close() {Ui.closeAll();}

	/** 終了: the dialog offers to save a JPEG, which the test declines. */
	static void end(ImageTremble.MyDialogCAD d) {Ui.choose(() -> d.btnE.doClick(), null);}

	/**
	 * In these tests shape 0 is a polyline, 1 a circle, 5 text and 7 a circle through three
	 * points.
	 */
	static void press(ImageTremble.MyDialogCAD d, int shape) {Ui.edt(() -> d.btn[shape].doClick());}

	@Test void loadedShapesCanBePickedForDelete() throws Exception {
		ImageTremble t = Ui.start(0);
		ImageTremble.MyDialogCAD d = Ui.openCAD(t);
		press(d, 1);  Ui.click(d, 150, 120, 210, 120);                 // circle
		press(d, 0);  Ui.click(d, 30, 30, 350, 60, 450, 250);          // polyline of two segments
		Ui.choose(() -> d.btnSave.doClick(), new File(dir, "d1.dat"));
		end(d);
		ImageTremble.MyDialogCAD d2 = Ui.openCAD(t);
		Ui.choose(() -> d2.btnLoad.doClick(), new File(dir, "d1.dat"));
		Ui.edt(() -> d2.btnD2.doClick());
		// (400, 155) lies exactly on the segment from (350, 60) to (450, 250), at its midpoint.
		Ui.click(d2, 400, 155);                                        // on the second segment
		// An empty event-thread step lets the queued click finish before the checks.
		Ui.edt(() -> {});
		assertEquals(2, d2.na);
		assertTrue(d2.dd[2][0] < 0);
		File rest = new File(dir, "d2.dat");
		Ui.choose(() -> d2.btnSave.doClick(), rest);
		// The file holds the row count, then each remaining row followed by its text line, which
		// is null when the row has none; deleted row 2 is left out.
		assertEquals(List.of("2", "1,0,0,150,120,210,120,0,", "null", "0,0,0,30,30,350,60,0,", "null"),
				Files.readAllLines(rest.toPath()));
	}

	@Test void shapesBecomeTheSourceImage() {
		ImageTremble t = Ui.start(0);
		ImageTremble.MyDialogCAD d = Ui.openCAD(t);
		press(d, 0);  Ui.click(d, 20, 20, 120, 20);
		press(d, 1);  Ui.click(d, 200, 150, 240, 150);
		press(d, 5);  Ui.click(d, 50, 200);
		// The text shape asks for its string in an input dialog; setting the value answers it with
		// Hi.
		JOptionPane input = Ui.await(JOptionPane.class);
		Ui.edt(() -> {input.setInputValue("Hi"); input.setValue(JOptionPane.OK_OPTION);});
		Ui.edt(() -> {});
		assertEquals("Hi", d.str[2]);
		int w = d.pC.getWidth(), h = d.pC.getHeight();
		end(d);
		// The polyline segment, the circle and the text become three elements, drawn in red on an
		// image the size of pC, and pgw takes pC's width.
		assertEquals(3, t.nElem);
		ImageTrembleTest.assertSize(w, h, t.img);
		assertTrue(Ui.count(t.img, 0xFF0000) > 100);
		assertEquals(w, t.pgw);
	}

	@Test void editingMovesDeletesAndUndoes() {
		ImageTremble.MyDialogCAD d = Ui.openCAD(Ui.start(0));
		Ui.expectMessage(() -> d.btnD1.doClick(), "削除対象要素なし");
		Ui.expectMessage(() -> d.btnSave.doClick(), "要素数 = 0");
		Ui.edt(() -> d.btnM.doClick());
		Ui.expectMessage(() -> Ui.mouse(d, MouseEvent.MOUSE_PRESSED, 10, 10), "移動対象要素なし");
		press(d, 7);  Ui.click(d, 10, 10, 20, 20);                     // circle through three points
		// The three points (10,10), (20,20) and (30,30) lie on one line, so no circle passes
		// through them and a message is shown instead.
		Ui.expectMessage(() -> Ui.click(d, 30, 30), "3点が不正");
		press(d, 0);  Ui.click(d, 10, 10, 50, 10, 90, 10, 130, 10);    // three segments
		Ui.edt(() -> d.btnM.doClick());
		// Pressing at (30, 12) picks the first segment, and dragging by (10, 20) moves its
		// endpoints, held in columns 3 to 6, from 10,10,50,10 to 20,30,60,30.
		Ui.mouse(d, MouseEvent.MOUSE_PRESSED, 30, 12);
		Ui.mouse(d, MouseEvent.MOUSE_DRAGGED, 40, 32);
		Ui.mouse(d, MouseEvent.MOUSE_RELEASED, 40, 32);
		Ui.edt(() -> {});
		assertArrayEquals(new int[] {20, 30, 60, 30}, Arrays.copyOfRange(d.dd[0], 3, 7));
		// Undo puts row 0 back where it was.
		Ui.edt(() -> d.btnDC.doClick());
		assertArrayEquals(new int[] {10, 10, 50, 10}, Arrays.copyOfRange(d.dd[0], 3, 7));
		Ui.edt(() -> d.btnD2.doClick());
		Ui.expectMessage(() -> d.btnDC.doClick(), "取消し対象要素なし");  // a second undo, with delete mode on
		assertEquals(0, d.dd[0][0]);
		Ui.edt(() -> d.btnD2.doClick());
		// (110, 12) is beside the third segment, so row 2 is marked deleted.
		Ui.click(d, 110, 12);
		Ui.edt(() -> {});
		assertTrue(d.dd[2][0] < 0);
		assertEquals(2, d.na);
		Ui.edt(() -> d.btnD1.doClick());                               // walks back past the deleted row
		assertEquals(1, d.n);
		assertEquals(1, d.na);
		assertTrue(d.dd[0][0] >= 0);
	}

	@Test void saveAsJpegWritesTheDrawingAndStaysOpen() throws Exception {
		ImageTremble.MyDialogCAD d = Ui.openCAD(Ui.start(0));
		press(d, 4);  Ui.click(d, 20, 20, 200, 120);
		File jpg = new File(dir, "out.jpg");
		Ui.choose(() -> d.btnSave.doClick(), jpg);
		// A .jpg name writes the drawing at pC's size, and the dialog stays open.
		ImageTrembleTest.assertSize(d.pC.getWidth(), d.pC.getHeight(), ImageIO.read(jpg));
		assertTrue(d.isShowing());
	}

	@Test void gridInputRoundsToTheGrid() {
		ImageTremble.MyDialogCAD d = Ui.openCAD(Ui.start(0));
		// Grid input also turns on grid display. With a step of 10, each coordinate rounds to the
		// nearest multiple: 14→10, 15→20, 26→30, 34→30.
		Ui.edt(() -> d.chkGI.doClick());
		assertTrue(d.chkGD.isSelected());
		press(d, 0);  Ui.click(d, 14, 15, 26, 34);
		Ui.edt(() -> {});
		assertArrayEquals(new int[] {10, 20, 30, 30}, Arrays.copyOfRange(d.dd[0], 3, 7));
	}

	@Test void arcsTakeTheirTurnAndDistancesTheirSegment() {
		ImageTremble.MyDialogCAD d = Ui.openCAD(Ui.start(0));
		Ui.edt(() -> {
			// The centre is (100, 100); the end points (0, 90) and (0, 110) are about 11° apart,
			// and swapping them reverses the sign.
			d.xc = new int[] {100, 0, 0};  d.yc = new int[] {100, 90, 110};
			assertEquals(0, d.calcArc2P());
			assertEquals(11, d.ang);                                     // −349 wrapped the short way
			d.yc = new int[] {100, 110, 90};
			d.calcArc2P();
			assertEquals(-11, d.ang);
			int[] centre = {100, 100};
			d.xc = new int[] {50, 50, 100};  d.yc = new int[] {110, 90, 50};
			d.calcArc3P(centre);
			assertEquals(-101, d.ang);                                   // clockwise on screen, across ±180°
			d.xc = new int[] {100, 50, 50};  d.yc = new int[] {50, 90, 110};
			d.calcArc3P(centre);
			assertEquals(101, d.ang);
			// Distance to segment (0,0)-(10,0) is measured to the nearer end outside the segment
			// and perpendicularly beside it: √(3²+4²) = 5 at either end, and 4 beside it.
			assertEquals(5.0, d.calcDist(-3, 4, 0, 0, 10, 0), 1e-9);     // before the start
			assertEquals(4.0, d.calcDist(5, 4, 0, 0, 10, 0), 1e-9);      // beside the segment
			assertEquals(5.0, d.calcDist(13, 4, 0, 0, 10, 0), 1e-9);     // past the end
		});
	}
}
