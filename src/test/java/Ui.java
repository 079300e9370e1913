import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.IntBinaryOperator;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Drives ImageTremble on the event thread; modal dialogs are opened with later() and answered with edt(). */
class Ui {
	interface Step {void run() throws Exception;}

	/** Starts the program as main() does and waits for the first conversion. */
	static ImageTremble start(int param0) {
		ImageTremble.appletMode = 0;
		ImageTremble.param0 = param0;
		ImageTremble t = edt(() -> new ImageTremble("Win"));
		return show(t);
	}

	static ImageTremble show(ImageTremble t) {
		edt(() -> {
			JFrame frame = new JFrame();
			frame.getContentPane().add(t);
			frame.setSize(700, 450);
			frame.setVisible(true);
		});
		for(int i = 0; i < 500 && edt(() -> t.img2) == null; i++) sleep();
		return t;
	}

	static <T> T edt(Callable<T> c) {
		AtomicReference<T> r = new AtomicReference<>();
		try {SwingUtilities.invokeAndWait(() -> {
			try {r.set(c.call());} catch(Exception e) {throw new RuntimeException(e);}
		});} catch(Exception e) {throw new RuntimeException(e);}
		return r.get();
	}

	static void edt(Step s) {edt(() -> {s.run(); return null;});}

	static void later(Runnable r) {SwingUtilities.invokeLater(r);}

	/** Waits for a showing window that holds a component of this type. */
	static <T> T await(Class<T> type) {
		for(int i = 0; i < 500; i++) {
			T found = edt(() -> {
				T f = null;
				for(Window w : Window.getWindows()) if(f == null && w.isShowing()) f = find(w, type);
				return f;
			});
			if(found != null) return found;
			sleep();
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	static <T> T find(Component c, Class<T> type) {
		if(type.isInstance(c)) return type.cast(c);
		if(c instanceof Container) for(Component k : ((Container)c).getComponents()) {
			T f = find(k, type);
			if(f != null) return f;
		}
		return null;
	}

	/** Runs an action that must show this message, and closes the message. */
	static void expectMessage(Runnable action, String message) {
		later(action);
		JOptionPane pane = await(JOptionPane.class);
		assertEquals(message, pane.getMessage());
		edt(() -> pane.setValue(JOptionPane.OK_OPTION));
		edt(() -> {});
	}

	/** Opens the drawing dialog through its image button. */
	static ImageTremble.MyDialogCAD openCAD(ImageTremble t) {
		later(() -> t.rb1[9].doClick());
		return await(ImageTremble.MyDialogCAD.class);
	}

	/** Answers the next file chooser with this file, or cancels it when file is null. */
	static void choose(Runnable action, File file) {
		later(action);
		JFileChooser fc = await(JFileChooser.class);
		edt(() -> {
			if(file == null) fc.cancelSelection();
			else {fc.setSelectedFile(file); fc.approveSelection();}
		});
		edt(() -> {});
	}

	/** Queued, so a click that opens a modal dialog does not block the test. */
	static void mouse(ImageTremble.MyDialogCAD d, int id, int x, int y) {
		later(() -> d.pC.dispatchEvent(new MouseEvent(d.pC, id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1)));
	}

	static void click(ImageTremble.MyDialogCAD d, int... xy) {
		for(int i = 0; i < xy.length; i += 2) mouse(d, MouseEvent.MOUSE_CLICKED, xy[i], xy[i+1]);
	}

	static BufferedImage image(int w, int h, IntBinaryOperator rgb) {
		BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for(int x = 0; x < w; x++) for(int y = 0; y < h; y++) b.setRGB(x, y, rgb.applyAsInt(x, y));
		return b;
	}

	static int[] pixels(Image img) {
		PixelGrabber pg = new PixelGrabber(img, 0, 0, -1, -1, true);
		try {pg.grabPixels();} catch(InterruptedException e) {throw new RuntimeException(e);}
		return (int[])pg.getPixels();
	}

	static int count(Image img, int rgb) {
		int c = 0;
		for(int p : pixels(img)) if((p & 0xFFFFFF) == rgb) c++;
		return c;
	}

	static void closeAll() {
		edt(() -> {for(Window w : Window.getWindows()) w.dispose();});
	}

	static void sleep() {
		try {Thread.sleep(20);} catch(InterruptedException e) {throw new RuntimeException(e);}
	}
}
