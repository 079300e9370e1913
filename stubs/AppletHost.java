// Stand-in for the browser's applet host: no applet viewer runs on this JDK, so this does the
// host's part for ImageTremble and no more. From the repo root:
//   java -cp target/classes stubs/AppletHost.java
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.URL;

import javax.swing.JFrame;

@SuppressWarnings("removal")
public class AppletHost {
	public static void main(String[] args) throws Exception {
		URL base = new File("").getAbsoluteFile().toURI().toURL();   // document base: the current directory
		ImageTremble applet = new ImageTremble();
		applet.setStub(new AppletStub() {
			public boolean isActive() {return true;}
			public URL getDocumentBase() {return base;}
			public URL getCodeBase() {return base;}
			public String getParameter(String name) {return null;}
			public AppletContext getAppletContext() {return null;}
			public void appletResize(int width, int height) {}
		});
		JFrame frame = new JFrame("AppletHost");
		frame.getContentPane().add(applet);
		frame.setSize(700, 450);
		applet.init();
		applet.start();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
	}
}
