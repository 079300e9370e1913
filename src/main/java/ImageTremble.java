/*
 * Shows a source image and a processed copy side by side. The processing can jitter pixels
 * randomly, blur the whole picture, blur only its outer zone for a miniature look, or bend its
 * rows along a wave, with an optional sepia tint. Radio buttons choose the source (preloaded
 * samples, text from the field, a generated line pattern, a file, or a drawing made in a modal
 * shape editor) and the method; the slider, or the mouse wheel over the right panel, sets the
 * strength. Every control ends in henkan, which grabs the source pixels, fills a second array with
 * the chosen method and builds img2 from it. Both panels then paint img and img2 into the same
 * letterbox offsets dx and dy. The nested dialog keeps shapes in parallel integer tables and, on
 * exit, renders them into an image that becomes the source, setting nElem so the caller knows
 * whether anything was drawn.
 */
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

public class ImageTremble extends JApplet implements Runnable {
  static String version = "[Ver 1.2]";
	/**
	 * Set to 0 by main before the panel is built; init reads it to pick where the samples are
	 * loaded from and whether the pattern generator replaces file input.
	 */
	static int appletMode = 1;                   // 0: application mode,   1: applet mode
	/**
	 * Only 0 and 1 are distinguished: with 1 the last source button generates the line pattern
	 * instead of opening a file chooser. main takes it from the first argument and applet mode
	 * forces it to 1.
	 */
	static int param0 = 0;                       // 0: ok,                 1: create&non-load
	
	/**
	 * Outer instance kept for the inner classes: the startup thread runs on it and the shape
	 * dialog is centred on it.
	 */
	ImageTremble pf = this;
	/**
	 * Never shown; it only serves as the owner of the modal shape dialog.
	 */
	JFrame jfr = new JFrame();
	/**
	 * Switched to 1 by the first paint1 call, so the initial conversion runs once, when the panels
	 * already have a size for the letterbox offsets.
	 */
	int startFlag = 0;
	Thread th;
	
	/**
	 * Size of whichever image panel painted last. Both panels write these before drawing, and
	 * getCharImage and imageCreate size their new images from them.
	 */
	int w, h;
	int dx0 = 5, dy0 = 5;
	/**
	 * Left and top offsets shared by both panels, so that source and result line up; henkan
	 * recomputes them from the image's aspect ratio.
	 */
	int dx = dx0, dy = dy0;
	Image img = null, img2 = null;
	int NIMG = 11;
	Image[] imgS = new Image[NIMG];
	/**
	 * An empty file name disables its button in init. Indices 5 and the last one are never read
	 * from files: they are filled by the text renderer and by file input or the pattern.
	 */
	String[] fimg = {"sunflower.jpg", "crocus.gif", "guitar.jpg", "girl.jpg", "bigarch.jpg", "moji", "grid.gif", "shiragiku.jpg", "rakkyou.jpg", "map_world1.jpg", "image"};
	String[] inam = {"ひまわり", "クロッカス", "ギター", "少女", "広島ﾋﾞｯｸﾞｱｰﾁ", "文字入力", "格子パターン", "白菊", "ﾗｯｷｮｳの花", "簡易図形入力", "画像ﾌｧｲﾙ入力"};
	String[] method = {"0. 身震い０", "1. 身震い１", "2. 身震い２", "3. 色身震い", "4. 全体ぼかし", "5. ｼﾞｵﾗﾏ風A", "6. ｼﾞｵﾗﾏ風H", "7. ｼﾞｵﾗﾏ風V", "8. ゆらぎ"};
	String curDir = ".";
	/**
	 * Written by the dialog's endP; zero tells the source listener to leave the current result
	 * unchanged.
	 */
	int nElem = 0;                          // 最終的な要素数
	/**
	 * thVal mirrors the slider; thVal0 is the value used by the last conversion, and −1 means no
	 * conversion is current.
	 */
	int thVal = 0, thVal0 = -1;             // 閾値
	/**
	 * Index of the selected method button; 5, 6 and 7 all call henkan5, each with a different
	 * distance mode.
	 */
	int met = 5;                            // 変換方法
	/**
	 * pgw and pgh are the size of the grabbed pixel array. maxh caps the height of loaded files.
	 * pgwo and pgho keep a loaded file's own size for the label and are 0 otherwise.
	 */
	int pgw, pgh, maxh = 600, pgwo = 0, pgho = 0;  // 画像サイズ
	Color colR1 = new Color(0xCCCCFF);      // color_label for Radio_1
	Color colR2 = new Color(0xCCFFCC);      // color_label for Radio_2
	Random rand = new Random();
	JPanel p0 = new JPanel();
	JRadioButton[] rb1 = new JRadioButton[NIMG];
	JTextField tfM = new JTextField("散歩道");
	JRadioButton[] rb2 = new JRadioButton[9];
	JCheckBox chk1 = new JCheckBox("セピア色");
	JLabel lab01 = new JLabel("変動幅：5 ", SwingConstants.RIGHT);
	JSlider slTh = new JSlider(JSlider.HORIZONTAL, 0, 20, 5);
	JPanel p1 = new JPanel();
	JPanel p11 = new JPanel(), p12 = new JPanel();
	JPanel p11c = new JPanel(), p12c = new JPanel();
	JLabel lab11 = new JLabel("変換前画像", SwingConstants.CENTER);
	JLabel lab12 = new JLabel("変換後画像", SwingConstants.CENTER);
	DecimalFormat df3 = new DecimalFormat("0.000");
	Border border1 = BorderFactory.createLineBorder(Color.GREEN, 1);
	Border border2 = BorderFactory.createLineBorder(Color.ORANGE, 1);
	
	/**
	 * Desktop entry point: it marks application mode and reads an optional 0 or 1 into param0
	 * before construction, because the String constructor calls init at once.
	 */
	public static void main(String[] args) {
		appletMode = 0;
		if(args.length > 0) param0 = Integer.parseInt(args[0]);
		JFrame frame = new JFrame("画像のぼかし（ジオラマ風画像） "+version);
		frame.getContentPane().add(new ImageTremble("Win"));
		frame.setSize(700, 450);
		frame.setVisible(true);		  // 描画可能にする。
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}
	
	/**
	 * An applet host creates the applet through this constructor and calls init itself.
	 */
	public ImageTremble() {}
	
	public ImageTremble(String str) {init();}
	
	/**
	 * Builds the 4×6 control grid, whose cells hold 11 source buttons, the text field, 9 method
	 * buttons, the sepia box, the label and the slider. It then builds the two image panels and
	 * the listeners, loads the samples, and starts a thread that repaints once after a short
	 * pause.
	 */
	public void init() {
		// In applet mode the last source becomes the pattern generator, and because its file name
		// is cleared, its button is disabled further down.
		if(appletMode == 1) {param0 = 1; inam[NIMG-1] = "pattern"; fimg[NIMG-1] = "";}
		if(param0 == 1) inam[NIMG-1] = "pattern";
		
		Container container = getContentPane();
		container.setLayout(new BorderLayout());
		p0.setLayout(new GridLayout(4, 6));
		p0.setBorder(border2);
		ButtonGroup group1 = new ButtonGroup();
		for(int i = 0; i < NIMG; i++) {
			rb1[i] = new JRadioButton(inam[i]);
			rb1[i].setBackground(colR1);
			group1.add(rb1[i]);
			p0.add(rb1[i]);
		}
		p0.add(tfM);
		tfM.setForeground(Color.BLUE);			
		rb1[5].setBorder(border1);
		
		ButtonGroup group2 = new ButtonGroup();
		for(int i = 0; i < rb2.length; i++) {
			rb2[i] = new JRadioButton(method[i]);
			rb2[i].setBackground(colR2);
			group2.add(rb2[i]);
			p0.add(rb2[i]);
		}
		
		p0.add(chk1);
		chk1.setBackground(new Color(0xFFCCCC));
		p0.add(lab01);
		p0.add(slTh);
		// The default source button matches img = imgS[4], set after loading, and the default
		// method button matches met.
		rb1[4].setSelected(true);
		rb2[met].setSelected(true);
		container.add(p0, BorderLayout.NORTH);

		p1.setLayout(new GridLayout(1, 2));		
		p11.setLayout(new BorderLayout());
		p11.setBorder(border2);
		p11.add(lab11, BorderLayout.NORTH);
		lab11.setBorder(border1);
		// The left panel stores its size into w and h and then draws the source; the right panel
		// does the same for the result, so both paint with the same w and h.
		p11c = new JPanel() {
			public void paint(Graphics g) {
			  super.paint(g);  w = getWidth();	h = getHeight();
				paint1(g);
			}
		};
		p11.add(p11c);
		p1.add(p11);
		
		p12.setLayout(new BorderLayout());
		p12.setBorder(border2);
		p12.add(lab12, BorderLayout.NORTH);
		lab12.setBorder(border1);
		p12c = new JPanel() {
			public void paint(Graphics g) {
			  super.paint(g);  w = getWidth();	h = getHeight();
				paint2(g);
			}
		};
		
		// Each wheel notch moves the slider by one step, clamped to its range; setValue fires the
		// slider's change listener, which converts again.
		p12c.addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent mwe) {
				int nval = mwe.getWheelRotation() + slTh.getValue();
				if(nval < slTh.getMinimum())   {nval = slTh.getMinimum();}
				if(nval > slTh.getMaximum())   {nval = slTh.getMaximum();}
				slTh.setValue(nval);
			}
		});
		
		p12.add(p12c);
		p1.add(p12);
		container.add(p1);
		
		// Shared by the source buttons, the method buttons and the sepia box. It reads the slider,
		// replaces img for a source button, records met for a method button, then clears thVal0 so
		// henkan reruns even when the strength is unchanged.
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setThreshold();
				Object object = e.getSource();
				for(int i = 0; i < NIMG; i++) {
					// Cleared at the start of every pass, so an original size set by imageIN
					// survives only because the file source has the last index.
					pgwo = 0;
					if(object == rb1[i])  {
						// Index 5 renders the field's text. Index 9 opens the shape dialog, which
						// is modal, so the constructor call blocks until the dialog is disposed;
						// if it ended with no shapes, nElem is 0 and the previous result stays on
						// screen.
						if(i == 5)                  {getCharImage();}
						else if(i == 9)             {new MyDialogCAD();					    if(nElem == 0) return;}
						else if(i == NIMG-1)        {if(param0 == 0) imageIN();  else imageCreate();}
						else img = imgS[i];         // （標準画像）
					}
				}
				// A method button only changes met; conversion happens below for every event.
				for(int i = 0; i < rb2.length; i++) {
					if(object == rb2[i])  {met = i;}
				}
				thVal0 = -1;
				henkan();
				repaint();
			}
		};
		
		// Sources without a file name get no listener and are disabled.
		for(int i = 0; i < NIMG; i++)  {
			if(!fimg[i].equals("")) 	{rb1[i].addActionListener(al);}
			else                    	{rb1[i].setEnabled(false);}   // 画像の準備なし
		}
		for(int i = 0; i < rb2.length; i++) {rb2[i].addActionListener(al);}
		chk1.addActionListener(al);
		
		// Slider changes update thVal. henkan then runs only if the new value differs from thVal0,
		// so events that end on the same value cost nothing.
		ChangeListener cl = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if(e.getSource() == slTh) setThreshold();
				henkan();
				repaint();
			}
		};
		slTh.addChangeListener(cl);
		slTh.setMajorTickSpacing(5);
		slTh.setMinorTickSpacing(1);
		slTh.setPaintLabels(true);
		slTh.setBackground(Color.GRAY);
		
		// A malformed URL raises MalformedURLException, an IOException, which the outer catch
		// absorbs. A sample that fails to read disables its button and leaves its imgS slot null.
		try {
			if(appletMode == 1) {
				for(int i = 0; i < NIMG; i++) {
					if(fimg[i].equals("") || i == 5 || i == NIMG-1) continue;
					// In applet mode samples are resolved against the page's location, under img/.
					URL url = new URL(getDocumentBase(), "img/"+fimg[i]);
					try {imgS[i] = ImageIO.read(url);} catch(IOException e) {e.printStackTrace();  rb1[i].setEnabled(false);}
				}
			}
			else {
				for(int i = 0; i < NIMG; i++) {
					if(fimg[i].equals("") || i == 5 || i == NIMG-1) continue;
					// In application mode samples are read from a path relative to the working
					// directory.
					try {imgS[i] = ImageIO.read(new File("../../img/"+fimg[i]));} catch(IOException e) {e.printStackTrace();  rb1[i].setEnabled(false);}
				}
			}
		} catch(IOException e) {e.printStackTrace();
		}
		img = imgS[4];
		repaint();
		setToolTip();
		setThreshold();
		// The thread's run waits 100 ms and requests one more repaint.
		th = new Thread(pf);
		th.start();
	}
	
	/**
	 * Renders the field's text in red into a panel-sized image, scaled so it just fits inside the
	 * margins and centred. The font is first measured at half the panel height, and the measured
	 * size is then scaled to the box.
	 */
	public void getCharImage() {
		Color col = new Color(0xCC0000);   // 文字用
		String font = "Serif";				     // 文字用
		int fontF = Font.PLAIN, fontR = 50;
		String str = tfM.getText();       // 文字列
		int wc = w/2, hc = h/2, fsize = h*fontR/100;	
		FontMetrics fontm = getFontMetrics(new Font(font, fontF, fsize));
		int ht = fontm.getAscent() + fontm.getDescent();
		int wt = fontm.stringWidth(str);
		Font font2;
		int wt2, ht2;
		// Compares the text's aspect with the box's: wt > ht·boxW/boxH means width is the limit.
		// Example: w 300, h 200 (box 290×190), measured wt 400 and ht 120: 120·290/190 = 183 <
		// 400, so the font shrinks to 100·290/400 = 72 and the text spans wt2 = 290, ht2 = 87.
		if(wt > ht*(w-2*dx0)/(h-2*dy0)) {			// 長さ優先
			font2 = new Font(font, fontF, fsize*(w-2*dx0)/wt);
			// wt2 works out to the box width; multiplying before dividing keeps the integer
			// results exact.
			wt2 = wt*(w-2*dx0)/wt;
			ht2 = ht*(w-2*dx0)/wt;
		}
		else {
			font2 = new Font(font, fontF, fsize*(h-2*dy0)/ht);
			wt2 = wt*(h-2*dy0)/ht;
			ht2 = ht*(h-2*dy0)/ht;
		}
		// Centres the scaled extent. In the example x0 = 150 − 145 = 5, and the baseline sits
		// ht2/2 below the centre minus the new font's descent.
		int x0 = wc-wt2/2, y0 = hc + ht2/2 - getFontMetrics(font2).getDescent();  // 表示位置（ベースライン左端）
		img = p11c.createImage(w, h);
		Graphics2D g2 = (Graphics2D)(img.getGraphics());
		g2.setColor(col);
		g2.setFont(font2);
		g2.drawString(str, x0, y0);
	}
	
	/**
	 * Converts img into img2 with method met. It grabs the pixels, sets the letterbox offsets,
	 * lets the chosen method fill pixel2, optionally tints it, and wraps pixel2 in a
	 * MemoryImageSource.
	 */
	public void henkan() {
		// Skips reconversion when the width is unchanged. Callers set thVal0 to -1 to force a
		// rerun after changing the image, the method or sepia. Without an image (a sample that
		// failed to load) there is nothing to convert.
		if(thVal == thVal0 || img == null) return;
    thVal0 = thVal;
    
	   // Reseeding from the clock makes each rerun produce a different random pattern.
	   rand.setSeed(new Date().getTime());
	   // With forceRGB true the pixels come back as packed ARGB ints; grabPixels waits until the
	   // image is delivered, and an interruption is ignored.
	   PixelGrabber pg = new PixelGrabber(img, 0, 0, img.getWidth(this), img.getHeight(this), true);
	   try {pg.grabPixels();
	   }  catch(InterruptedException e) {}
    int[] pixel = (int[])(pg.getPixels());
    pgw = pg.getWidth();
    pgh = pg.getHeight();
    // Entries that a method does not write stay 0, which is fully transparent black.
    int[] pixel2 = new int[pgw*pgh];

    // Letterbox: the image keeps its aspect inside the panel. Example: panel 340×300, image
    // 400×300: 300·400/300 = 400 is not below 340, so dy = (300 − 330·300/400)/2 = (300 − 247)/2 =
    // 26, dx stays 5, and the image is drawn 330 wide and 248 high.
    dx = dx0;   
    dy = dy0;
    if(w > h*pgw/pgh)	{dx = (w - (h-2*dy)*pgw/pgh)/2;}
    else              {dy = (h - (w-2*dx)*pgh/pgw)/2;}
    if     (met == 0) {henkan0(pixel, pixel2);}
    else if(met == 1) {henkan1(pixel, pixel2);}
    else if(met == 2) {henkan2(pixel, pixel2);}
    else if(met == 3) {henkan3(pixel, pixel2);}
    else if(met == 4) {henkan4(pixel, pixel2);}
    else if(met == 5) {henkan5(pixel, pixel2, 0);}
    else if(met == 6) {henkan5(pixel, pixel2, 1);}
    else if(met == 7) {henkan5(pixel, pixel2, 2);}
    else if(met == 8) {henkan8(pixel, pixel2);}
		// The sepia tint is applied after the method, so it affects every method's output.
		if(chk1.isSelected()) monoC(pixel2);                              // セピア色化
    // The scan line length equals pgw, because pixel2 is packed row by row without padding.
    img2 = createImage(new MemoryImageSource(pgw, pgh, pixel2, 0, pgw));
	}
	
	/**
	 * Each output pixel copies one source pixel at a random offset of 2r − thVal on each axis,
	 * with r uniform in 0..thVal, clamped to the border. With thVal 5 the offsets are −5, −3, −1,
	 * 1, 3, 5, so no pixel keeps its own place; an even value includes 0, and 0 gives an exact
	 * copy.
	 */
	public void henkan0(int[] pixel, int[] pixel2) {   // 身震い０
    for(int x = 0; x < pgw; x++) {
      for(int y = 0; y < pgh; y++) {
      	int ind = y*pgw + x;               // 対象ピクセル
      	int x1 = x + 2*(rand.nextInt(thVal+1)) - thVal;
      	if(x1 < 0) x1 = 0;
      	if(x1 >= pgw) x1 = pgw-1;
				int y1 = y + 2*(rand.nextInt(thVal+1)) - thVal;
      	if(y1 < 0) y1 = 0;
      	if(y1 >= pgh) y1 = pgh-1;
      	int ind2 = y1*pgw + x1;            // 参照ピクセル
				pixel2[ind] = pixel[ind2];
      }
    } 
	}
	
	/**
	 * Same draw as henkan0, but it also writes the target's colour to the chosen source position,
	 * a swap. Later pixels in the column-by-column scan overwrite earlier writes, so the result
	 * depends on the scan order.
	 */
	public void henkan1(int[] pixel, int[] pixel2) {    // 身震い１
    for(int x = 0; x < pgw; x++) {
      for(int y = 0; y < pgh; y++) {
      	int ind = y*pgw + x;               // 対象ピクセル
      	int x1 = x + 2*(rand.nextInt(thVal+1)) - thVal;
      	if(x1 < 0) x1 = 0;
      	if(x1 >= pgw) x1 = pgw-1;
				int y1 = y + 2*(rand.nextInt(thVal+1)) - thVal;
      	if(y1 < 0) y1 = 0;
      	if(y1 >= pgh) y1 = pgh-1;
      	int ind2 = y1*pgw + x1;            // 参照ピクセル
				pixel2[ind] = pixel[ind2];
				pixel2[ind2] = pixel[ind];
      }
    } 
	}
	
	/**
	 * Each pixel draws a random shift (dx, dy) in the same steps as henkan0. That shift is applied
	 * to a block 4|dx|+1 wide and 4|dy|+1 high around the pixel, tapering toward the block edge.
	 * Blocks overlap and later writes win; any source or destination outside the image is skipped.
	 */
	public void henkan2(int[] pixel, int[] pixel2) {    // 身震い２
    for(int x = 0; x < pgw; x++) {
      for(int y = 0; y < pgh; y++) {
      	// These locals hide the fields dx and dy, so the letterbox offsets are not touched here.
      	int dx = 2*(rand.nextInt(thVal+1)) - thVal;
      	int dx1 = Math.abs(dx);
      	int dx2 = (int)(Math.signum(dx));
      	int dy = 2*(rand.nextInt(thVal+1)) - thVal;
      	int dy1 = Math.abs(dy);
      	int dy2 = (int)(Math.signum(dy));
      	for(int i = -2*dx1; i <= 2*dx1; i++) {
      		int i2 = x + i;
      		if(i2 < 0 || i2 >= pgw) continue;
      		// A column at distance i moves by dx − sign(dx)·|i|/2. Example dx 3: i 0 moves 3, i ±2
      		// moves 2, i ±6 moves 0, so the block edge stays in place.
      		int i3 = i2 + (dx-dx2*Math.abs(i)/2);
      		if(i3 < 0 || i3 >= pgw) continue;
      		for(int j = -2*dy1; j <= 2*dy1; j++) {
      			int j2 = y + j;
      			if(j2 < 0 || j2 >= pgh) continue;
      			int j3 = j2 + (dy-dy2*Math.abs(j)/2);
      			if(j3 < 0 || j3 >= pgh) continue;
      			int ind2 = j2*pgw + i2;
      			int ind3 = j3*pgw + i3;
						pixel2[ind3] = pixel[ind2];
      		}
      	}
      }
    }
  }
    
	/**
	 * Adds independent random noise to the red, green and blue of each pixel in place, leaving
	 * positions unchanged; the source alpha is replaced by opaque.
	 */
	public void henkan3(int[] pixel, int[] pixel2) {   // 色身震い
		// Scales the slider to a colour range: thVal 5 of max 20 gives 64, so each channel is
		// offset by −64..64 in steps of 2. Sums are clamped to 0..255.
		int dc0 = 256*thVal/slTh.getMaximum();
	  for(int x = 0; x < pgw; x++) {
	    for(int y = 0; y < pgh; y++) {
	    	int ind = y*pgw + x;               // 対象ピクセル
	  		int eR = (pixel[ind]>>16)&255;
	  		int eG = (pixel[ind]>>8)&255;
	  		int eB = (pixel[ind])&255;	  	
	  		int dR = 2*(rand.nextInt(dc0+1)) - dc0;    
	  		int dG = 2*(rand.nextInt(dc0+1)) - dc0;   
	  		int dB = 2*(rand.nextInt(dc0+1)) - dc0;    
				int eR3 = eR+dR;
				if(eR3 < 0) eR3 = 0;
				if(eR3 > 255) eR3 = 255;
				int eG3 = eG+dG;
				if(eG3 < 0) eG3 = 0;
				if(eG3 > 255) eG3 = 255;
				int eB3 = eB+dB;
				if(eB3 < 0) eB3 = 0;
				if(eB3 > 255) eB3 = 255;
				pixel2[ind] = 0xff000000 | eR3<<16 | eG3<<8 | eB3;
	    }
	  } 
	}
	
	/**
	 * Replaces each pixel by the mean of a box with random half-sizes scx and scy in 0..thVal,
	 * clipped to the image. The centre is always inside, so cnt is at least 1; at a corner with
	 * scx = scy = 2, only 9 of the 25 cells are summed.
	 */
	public void henkan4(int[] pixel, int[] pixel2) {   // 全体ぼかし
	  for(int x = 0; x < pgw; x++) {
	    for(int y = 0; y < pgh; y++) {
	    	int ind = y*pgw + x;               // 対象ピクセル
	    	int scx = rand.nextInt(thVal+1);  // スキャンサイズ
	    	int scy = rand.nextInt(thVal+1);
	    	int cnt = 0, eeR0 = 0, eeG0 = 0, eeB0 = 0;
	    	for(int x2 = -scx; x2 <= scx; x2++) {
	    		int i2 = x+x2;
	    		if(i2 < 0 || i2 >= pgw) continue;
	    		for(int y2 = -scy; y2 <= scy; y2++) {
		    		int j2 = y+y2;
		    		if(j2 < 0 || j2 >= pgh) continue;
		    		int ind2 = j2*pgw + i2;
		    		eeR0 += ((pixel[ind2]>>16)&255);
		    		eeG0 += ((pixel[ind2]>>8)&255);
		    		eeB0 += ((pixel[ind2])&255);					
		    		cnt++;
	    		}
	    	}
				// Each channel mean fits in 0..255, so shifting it back into place cannot spill
				// into a neighbouring channel; alpha is set opaque.
				pixel2[ind] = 0xff000000 | (eeR0/cnt)<<16 | (eeG0/cnt)<<8 |(eeB0/cnt);
	    }
	  } 
	}
	
	/**
	 * Miniature effect: pixels within distance wh2 of the centre stay sharp, and beyond it a box
	 * blur grows linearly to half-size scx0 at distance wh. Mode 0 measures radial distance, mode
	 * 1 horizontal distance from the centre column, and mode 2 vertical distance from the centre
	 * row.
	 */
	public void henkan5(int[] pixel, int[] pixel2, int mode) {   // ジオラマ風
		int scx0 = 15, scy0 = 15;                       // 参照エリアサイズ（半値）
		// k0 is the sharp share in percent: thVal 5 of 20 gives 75, thVal 0 gives 100 (nothing is
		// blurred), and the maximum gives 0 (blur starts at the centre).
		int k0 = 100-100*(thVal)/slTh.getMaximum();     // 対象割合（閾値から）
		// Half the diagonal: a 400×300 image gives √(200² + 150²) = 250, and with k0 75 the
		// boundary wh2 is 187.
		int wh = (int)(Math.sqrt(pgw/2*(pgw/2) + pgh/2*(pgh/2)));
		if(mode == 1) wh = pgw/2;    // 横幅基準（縦線参照）
		if(mode == 2) wh = pgh/2;    // 縦幅基準（横線参照）
		int wh2 = wh*k0/100;         // 境界点
	  for(int x = 0; x < pgw; x++) {
	    for(int y = 0; y < pgh; y++) {
	    	int ind = y*pgw + x;               // 対象ピクセル
	    	int wr;                            // 距離
	    	if(mode == 0) wr = (int)(Math.sqrt((x-pgw/2)*(x-pgw/2) + (y-pgh/2)*(y-pgh/2)));
	    	else if(mode == 1) wr = Math.abs(x-pgw/2);
	    	else               wr = Math.abs(y-pgh/2);
				int scx = 0, scy = 0;              // 参照エリアサイズ（半値）
	    	// Excluding k0 100 keeps wh − wh2 from being zero. Example wh 250, wh2 187: wr 250
	    	// gives 15·63/63 = 15, wr 200 gives 15·13/63 = 3, and wr 190 computes 0, which max
	    	// lifts to 1, so blurring starts at half-size 1.
	    	if(wr >= wh2 && k0 != 100) {
	    		scx = Math.max(1, scx0*(wr-wh2)/(wh-wh2));
	    		scy = Math.max(1, scy0*(wr-wh2)/(wh-wh2));
	    	}
	    	// Same clipped box average as henkan4, with the half-sizes set by distance instead of
	    	// chance.
	    	int cnt = 0, eeR0 = 0, eeG0 = 0, eeB0 = 0;
	    	for(int x2 = -scx; x2 <= scx; x2++) {
	    		int i2 = x+x2;
	    		if(i2 < 0 || i2 >= pgw) continue;
	    		for(int y2 = -scy; y2 <= scy; y2++) {
		    		int j2 = y+y2;
		    		if(j2 < 0 || j2 >= pgh) continue;
		    		int ind2 = j2*pgw + i2;
		    		eeR0 += ((pixel[ind2]>>16)&255);
		    		eeG0 += ((pixel[ind2]>>8)&255);
		    		eeB0 += ((pixel[ind2])&255);					
		    		cnt++;
	    		}
	    	}
				pixel2[ind] = 0xff000000 | (eeR0/cnt)<<16 | (eeG0/cnt)<<8 |(eeB0/cnt);
	    }
	  } 
	}
	
	/**
	 * Bends each row horizontally. The source centre column pgw/2 is moved to x2, and the parts
	 * left and right of it are stretched or squeezed linearly to fill 0..x2 and x2..pgw.
	 */
	public void henkan8(int[] pixel, int[] pixel2) {   // ゆらぎ
		// x2 follows a cubic in y that is zero at the top, middle and bottom rows, and its peak on
		// 0..pgh is about pgh³/20.8. With the 64/3/pgh³ factor the height cancels, so the peak
		// shift is about 5·(thVal − max/2) pixels: 0 at the slider's midpoint 10, about 51 at 20,
		// and mirrored below 10.
		double k0 = 5*(thVal-slTh.getMaximum()/2)*64.0/3.0/pgh/pgh/pgh;
	  for(int y = 0; y < pgh; y++) {
    	int x2 = (int)(k0*y*(y-pgh/2)*(y-pgh) + pgw/2);
    	// Keeping x2 positive means x·(pgw/2)/x2 never divides by zero.
    	if(x2 < 1) x2 = 1;
	    for(int x = 0; x < pgw; x++) {
	    	int ind = y*pgw + x;               // ローカル座標
	    	int x3 = 0;
	    	// Example pgw 400, x2 250: output column 125 reads source 125·200/250 = 100, and
	    	// output column 325 reads 200 + 200·75/150 = 300.
	    	if(x < x2) x3 =    x*(pgw/2)/x2;
	    	else       x3 = (pgw/2) + (pgw/2)*(x-x2)/(pgw-x2);
	    	if(x3 < 0) x3 = 0;
	    	if(x3 >= pgw) x3 = pgw-1;
	    	int ind2 = y*pgw + x3;
				pixel2[ind] = pixel[ind2];
	    }
	  } 
	}
	
	/**
	 * Draws a test pattern into a panel-sized image. Four fans of lines, spaced 5 pixels apart,
	 * join adjacent edges of the frame: bottom to right in blue, top to right in red, left to
	 * bottom in green, left to top in gray. Then 25 nested ovals and rectangles are drawn.
	 */
	public void imageCreate() {   // 線パターン生成
		int div = 25;
		// The frame is laid out inside the default margins, whatever the previous letterbox
		// offsets were.
		dx = dx0; dy = dy0;
		img = p11c.createImage(w, h);
		Graphics2D g2 = (Graphics2D)(img.getGraphics());
		
		g2.setColor(Color.GRAY);
		g2.drawRect(dx, dy, w-2*dx, h-2*dy);
		g2.setPaint(Color.BLUE);
		for(int x = dx; x < w-dx; x += 5) {
			// y falls from the bottom to the top margin as x crosses the width, so a blue line
			// that starts further left ends lower on the right edge.
			int y = h-dy-(h-2*dy)*(x-dx)/(w-2*dx);
			g2.drawLine(x, h-dy, w-dx, y);	
		}
		g2.setPaint(Color.RED);
		for(int x = dx; x < w-dx; x += 5) {
			int y = dy+(h-2*dy)*(x-dx)/(w-2*dx);
			g2.drawLine(x, dy, w-dx, y);	
		}
		g2.setPaint(Color.GREEN);
		for(int y = dy; y < h-dy; y += 5) {
			int x = dx+(w-2*dx)*(y-dy)/(h-2*dy);
			g2.drawLine(dx, y, x, h-dy);
		}
		g2.setPaint(Color.GRAY);
		for(int y = dy; y < h-dy; y += 5) {
			int x = w-dx-(w-2*dx)*(y-dy)/(h-2*dy);
			g2.drawLine(dx, y, x, dy);
		}
		// Half-sizes shrink in 25 equal steps from half the frame: step s uses (25 − s)/25, so the
		// smallest is 1/25 of the frame.
		for(int s = 0; s < div; s++) {
			int x = (w-2*dx)/2*(div-s)/div;
			int y = (h-2*dy)/2*(div-s)/div;
			g2.setPaint(new Color(0xCCCCCC));
			g2.drawOval(w/2-x, h/2-y, 2*x, 2*y);
			g2.setPaint(Color.MAGENTA);
			g2.drawRect(w/2-x, h/2-y, 2*x, 2*y);
		}
	}
	
	/**
	 * Lets the user pick an image file; cancelling or a failed read leaves img as it was.
	 * ImageIO.read returns null for unreadable formats, which is turned into an exception here.
	 * Files taller than maxh are scaled to that height with width −1, which keeps the aspect
	 * ratio.
	 */
	public void imageIN() {
		JFileChooser jfc = new JFileChooser(curDir);
	  int returnVal = jfc.showOpenDialog(this);
	  File file = jfc.getSelectedFile();
	  if(returnVal != JFileChooser.APPROVE_OPTION || file == null) return;
		// The next chooser opens in the folder of the last picked file.
		curDir = file.getParent();
		try {
			Image image = ImageIO.read(file);
			if(image == null) throw new IOException(file.getName()+": not an image");
			pgwo = image.getWidth(this);	pgho = image.getHeight(this);
			System.out.println(file.getName()+": pgwo="+pgwo+"  pgho="+pgho);
			if(pgho <= maxh) img = image;
			else             img = image.getScaledInstance(-1, maxh, 0);
			image = null;
		} catch(IOException e) {e.printStackTrace();
		}
  }
	
	/**
	 * Converts each pixel in place to a grey value using the usual luma weights, then tints it:
	 * red = grey, green = grey·74/107, blue = grey·43/107, alpha unchanged. Example: grey 214
	 * gives (214, 148, 86).
	 */
	public void monoC(int[] pixel) {                           // セピア色化
		double a = 0.299, b = 0.587, c = 0.114;
		for(int i = 0; i < pixel.length; i++) { 
			int   mono = (int)Math.round(a*((pixel[i]>>16)&255) + b*((pixel[i]>>8)&255) + c*(pixel[i]&255) + 0.5);
      // The extra half added before rounding can lift pure white to 256, so the value is clamped
      // to keep it inside the red byte.
      if(mono > 255) mono = 255;
      pixel[i] = (pixel[i] & 0xFF000000) | mono<<16 | mono*74/107<<8 | mono*43/107;
    }
	}

  public void paint(Graphics g) {
    super.paint(g);
  }
  
	/**
	 * Runs the first conversion lazily, once the panel has a size, then labels the grabbed size,
	 * adding the file's own size after a file load.
	 */
	public void paint1(Graphics g) {
		if(startFlag == 0) {
			henkan();
			startFlag = 1;
		}
		String str = "";
		if(pgwo > 0) str = " (orig.size:"+pgwo+"x"+pgho+")";
		lab11.setText("変換前画像　["+" "+pgw+" x "+pgh+" ]"+str);
    // The source is drawn scaled into the letterbox rectangle that henkan computed.
    g.drawImage(img, dx, dy, w-2*dx, h-2*dy, this);
  }
  
	/**
	 * The result fills the same rectangle as the source, so each result pixel lines up with the
	 * source pixel it came from.
	 */
	public void paint2(Graphics g) {
    g.drawImage(img2, dx, dy, w-2*dx, h-2*dy, this);
  }
  
	/**
	 * Runs once, on the thread started by init. The static sleep pauses that thread for 100 ms,
	 * then a single repaint is requested.
	 */
	public void run() {
	    try {th.sleep(100);
	    }  catch(InterruptedException e) {}
	    repaint();
	}
	
  public void setBF1(JLabel lb) {
    lb.setBorder(BorderFactory.createLineBorder(Color.GREEN, 1));
    lb.setForeground(Color.BLUE);
  }
  
  public void setBF2(JLabel lb) {
    lb.setBorder(BorderFactory.createLineBorder(Color.GREEN, 1));
  }
    
  /**
   * Only copies the slider value and updates the label; callers decide whether to convert.
   */
  public void setThreshold() {
    thVal = slTh.getValue();
    lab01.setText("変動幅： "+thVal+" ");
  }
	
	public void setToolTip() {
		rb2[0].setToolTipText("");
		rb2[1].setToolTipText("");
		rb2[2].setToolTipText("");
	}
	
//-----  簡易図形入力ダイアログ（iCad）
	
  class MyDialogCAD extends JDialog {    // dialog
  	/**
  	 * Size of the drawing panel, refreshed on each paint; endP sizes the exported image from it.
  	 */
  	int w, h;
  	Graphics g = null;
  	int NMAX = 500;
  	/**
  	 * n counts used rows including deleted ones, and na counts live shapes only. Rows are never
  	 * compacted, so loops run to n and skip negative codes.
  	 */
  	int n = 0, na = 0;
		int dd[][] = new int[NMAX][8];
		String str[] = new String[NMAX];
		/**
		 * Row i holds the characteristic points of shape i: [0] their count, then x, y pairs. They
		 * drive snapping, selection, the point display and the outlines used for picking
		 * rectangles and text.
		 */
		int ddcp[][] = new int[NMAX][9];    // 特性点
		/**
		 * Points clicked so far for the shape being entered, at most three; nc returns to 0 once a
		 * shape is stored.
		 */
		int nc = 0, xc[] = new int[3], yc[] = new int[3];
  	/**
  	 * cmd is the index of the pressed shape button, or −1 while clicks select a shape to move or
  	 * delete; xpos and ypos hold the last mouse position or the snapped point.
  	 */
  	int cmd = -1, xpos = 0, ypos = 0;
  	Image offi;
  	Graphics offg;
		Color colBtn;
  	Color colMod = Color.ORANGE;         // 指令ボタン時
		Color colChk = new Color(0xFFCCCC);  // チェックボックス，ラベル
		float lineW = 1.0f;
		int size = 30;
	  String moji = "";
	  /**
	   * ang receives the sweep or rotation computed by the calc methods and is passed to storeD;
	   * painting arcs also writes it.
	   */
	  int colIx = 0, widIx = 0, fontN = 0, fontS = 0, charS = 0,  ang = 0;
		int grid = 10;                             // グリッド間隔
		/**
		 * In shift mode, lines and text draw this many offset copies, and circles, arcs, ellipses
		 * and rectangles draw this many scaled copies.
		 */
		int shift = 5;                             // 重ね描き数
		/**
		 * 1 shows the characteristic points and lets a right click snap to those of any shape; 0
		 * snaps to line ends only.
		 */
		int modeCP = 0;
		/**
		 * modeDel: 0 idle, 1 after deleting the last shape, 2 waiting for a click to delete, k+2
		 * after deleting row k by click. modeMov: 0 off, 1 waiting for a press, k+2 while row k is
		 * moved. Undo reads both.
		 */
		int modeDel = 0, modeMov = 0;              // 要素削除，要素移動
		/**
		 * 1 while one deletion or move can be undone; undo resets it, so only one step can be
		 * taken back.
		 */
		int flagCan = 0;
		/**
		 * Total drag of the current move, subtracted again by undo.
		 */
		int moveX = 0, moveY = 0;                  // 要素移動ベクトル成分
  	
		JPanel pN = new JPanel();
		JLabel labC = new JLabel("文字色", SwingConstants.CENTER);
    Object itemC[] = {"Red", "Green", "Blue", "Cyan", "Yellow", "Magenta", "Orange", "Pink", "Black", "Gray", "lightGray", "White"};
    /**
     * Parallel to itemC; dd[][1] indexes both.
     */
    Color col[] = {Color.RED, Color.GREEN, Color.BLUE, Color.CYAN, Color.YELLOW, 
                   Color.MAGENTA, Color.ORANGE, Color.PINK, Color.BLACK, Color.GRAY, new Color(0xCCCCCC), Color.WHITE};
    JComboBox<Object> cbC = new JComboBox<Object>(itemC);       // 色
		JLabel labB = new JLabel("線の太さ", SwingConstants.CENTER);
    /**
     * The strings are parsed into a stroke width at paint time, so dd stores only the index.
     */
    Object itemB[] = {"1", "2", "3", "4", "5", "10", "15", "20", "30", "40", "50", "100"};
    JComboBox<Object> cbB = new JComboBox<Object>(itemB);  // 太さ
		JLabel labFn = new JLabel("ﾌｫﾝﾄ名", SwingConstants.CENTER);
    Object itemFn[];           // ﾌｫﾝﾄ名
    JComboBox<Object> cbFn;    // ﾌｫﾝﾄ名
		JLabel labFs = new JLabel("ﾌｫﾝﾄｽﾀｲﾙ", SwingConstants.CENTER);
    Object itemFs[] = {"PLAIN", "ITALIC", "BOLD", "ITALIC/BOLD"};  // ﾌｫﾝﾄｽﾀｲﾙ
    /**
     * Maps the style names in itemFs to Font style flags; dd[][6] indexes both arrays.
     */
    int itemFsi[] = {Font.PLAIN, Font.ITALIC, Font.BOLD, Font.ITALIC|Font.BOLD};  // 対応するインデックス
    JComboBox<Object> cbFs = new JComboBox<Object>(itemFs);        // ﾌｫﾝﾄｽﾀｲﾙ
		JLabel labS = new JLabel("文字ｻｲｽﾞ", SwingConstants.CENTER);
    Object itemS[] = {"10", "15", "20", "30", "40", "50", "60", "80", "100", "150", "200"};
    JComboBox<Object> cbS = new JComboBox<Object>(itemS);   // 文字サイズ
		JLabel labN = new JLabel("要素数: 0", SwingConstants.CENTER);
		JButton btnE = new JButton("終了");
		JButton btnLoad = new JButton("Load"), btnSave = new JButton("Save");
		JLabel labK[] = new JLabel[6];
		String strK[] = {"0. 直線", "1. 円", "2. 円弧", "3. 楕円", "4. 長方形", "5. 文字列"};
		/**
		 * The 18 buttons fill three rows of six under the six type labels, so button i sits under
		 * labK[i % 6]; indices 13 and 15 have empty labels and get no listener.
		 */
		JButton btn[] = new JButton[18];
		String strBtn[] = {"折線", "中心&１点", "中心&２点", "中心&１点", "対角２点", "水平", "水平線", "３点", "３点", "任意角度", "任意角度", "垂直", "垂直線", "", "扇形", "", "ｺｰﾅｰR付き", "任意角度"};
		JCheckBox chkGD = new JCheckBox("Grid 表示");
		JCheckBox chkGI = new JCheckBox("Grid 入力");
		JCheckBox chkCP = new JCheckBox("特性点表示");
		JCheckBox chkP = new JCheckBox("塗りつぶし");
		JCheckBox chkS = new JCheckBox("図形シフト");
		JCheckBox chkF = new JCheckBox("領域枠出力");
		JButton btnM = new JButton("要素移動");
		JButton btnD1 = new JButton("直前削除");
		JButton btnD2 = new JButton("指定削除");
		JButton btnDC = new JButton("取消し");
		JPanel pC;
		JLabel labPrompt = new JLabel("先ず、図形の種類を選択 ―＞ その後は指示に沿って入力（入力可能な図形数：100）");
		
  	/**
  	 * Modal with jfr as owner: setVisible(true) at the end blocks until the dialog is disposed,
  	 * which is why the caller can read nElem right after construction.
  	 */
  	public MyDialogCAD() {
  		super(jfr, "簡易図形入力 iCad", true);
  		setSize(600, 520);
      setLocationRelativeTo(pf);
      setLayout(new BorderLayout());
			// dd stores indices into this platform list of font families, so saved data names each
			// font by its position in the list.
			itemFn = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();     // ﾌｫﾝﾄ名
			cbFn = new JComboBox<Object>(itemFn);
			cbFn.setSelectedItem("ＭＳ Ｐゴシック");
      // 8 × 6 cells: header labels; combos and End; type labels; three rows of shape buttons; six
      // check boxes; then the four edit buttons and two file buttons, which are blank placeholders
      // in applet mode.
      pN.setLayout(new GridLayout(8, 6));
      pN.add(labC);     setBF1(labC);
      pN.add(labB);     setBF1(labB);
      pN.add(labFn);    setBF1(labFn);
      pN.add(labFs);    setBF1(labFs);
      pN.add(labS);    setBF1(labS);
      pN.add(labN);     setBF1(labN);
      labN.setOpaque(true);  labN.setBackground(colChk);
      pN.add(cbC);
      pN.add(cbB);
      pN.add(cbFn);
      pN.add(cbFs);
      pN.add(cbS);   cbS.setSelectedItem(""+size);
			pN.add(btnE);
			for(int i = 0; i < labK.length; i++) {
				labK[i] = new JLabel(strK[i], SwingConstants.CENTER);
				pN.add(labK[i]);
				setBF1(labK[i]);
			}
      for(int i = 0; i < btn.length; i++) {
      	btn[i] = new JButton(strBtn[i]);
      	pN.add(btn[i]);
      }
      pN.add(chkGD);     chkGD.setBackground(colChk);
      pN.add(chkGI);     chkGI.setBackground(colChk);
      pN.add(chkCP);     chkCP.setBackground(colChk);
      pN.add(chkP);      chkP.setBackground(colChk);
      pN.add(chkS);      chkS.setBackground(colChk);
      pN.add(chkF);      chkF.setBackground(colChk);
      pN.add(btnM);
      pN.add(btnD1);
      pN.add(btnD2);
      pN.add(btnDC);
			if(appletMode == 0) {
	      pN.add(btnLoad);
	      pN.add(btnSave);
			}
			else {
	      pN.add(new JButton());
	      pN.add(new JButton());
			}
			add(pN, BorderLayout.NORTH);
  		// The panel paints in mode 1, with grid, markers and cursor coordinates.
  		pC = new JPanel() {
  			public void paint(Graphics g) {
  				super.paint(g);
  				paintCAD(g, 1);
  			}
  		};
			add(pC);
			pC.setBorder(BorderFactory.createLineBorder(Color.ORANGE, 1));
			add(labPrompt, BorderLayout.SOUTH);
			labPrompt.setForeground(Color.BLUE);
			labPrompt.setBorder(BorderFactory.createLineBorder(Color.GREEN, 2));

      // A right click first snaps xpos and ypos to the nearest characteristic point, and clickP
      // then takes that point instead of the cursor position.
      pC.addMouseListener(new MouseAdapter() {
      	public void mouseClicked(MouseEvent ev) {
      		xpos = ev.getX();  ypos = ev.getY();
      		if(ev.getButton() == MouseEvent.BUTTON3) {   // 右クリック： 特性点選択
      			selectP(xpos, ypos);
      		}
      		clickP(xpos, ypos);
        }
        // Press and release go to moveElem, which ignores them unless move mode is on.
        public void mousePressed(MouseEvent ev) {
        	moveElem(0, ev);
        }
        public void mouseReleased(MouseEvent ev) {
        	moveElem(2, ev);
        }
      });
      pC.addMouseMotionListener(new MouseMotionListener() {
        // Every move refreshes the coordinate readout drawn in the panel's corner.
        public void mouseMoved(MouseEvent ev) {
      		xpos = ev.getX();  ypos = ev.getY();
      		repaint();
        }
      	public void mouseDragged(MouseEvent ev) {
          moveElem(1, ev);
      	}
      });

			// The check boxes return early without touching the entry state. The remaining buttons
			// discard partly entered points, set cmd for shape buttons, and end by showing the
			// instructions for the current shape button.
			ActionListener al = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Object obj = e.getSource();
					if(obj == chkGD) {                                         // Grid表示
						// Display stays on while grid input is on, so the grid that clicks snap to
						// remains visible.
						if(chkGI.isSelected())	{chkGD.setSelected(true);}
						repaint();  return;
					}
					if(obj == chkGI) {                                         // Grid入力（表示も有効化）
						if(chkGI.isSelected())	{chkGD.setSelected(true);}
						repaint();  return;
					}
					if(obj == chkCP) {                                         // 特性点表示（要素入力前にも可能）
						modeCP = 1 - modeCP;  repaint();  return;
					}
	  			// Once the arrays are full, every remaining button is ignored.
	  			if(n >= NMAX) return;
					nc = 0;  g = pC.getGraphics();
					for(int i = 0; i < btn.length; i++) {
						if(obj == btn[i]) cmd = i;
					}
					if(obj == btnM)   {prompt(1);  return;}                   // 要素移動
					if(obj == btnD1)  {prompt(2);  delElem1();  return;}      // 直前の削除
					if(obj == btnD2)  {prompt(3);  return;}                   // 指定要素の削除
					// Undo runs before modeDel and modeMov are cleared below, because it reads
					// them to know what to restore.
					if(obj == btnDC)  {prompt(4);   delElemC();}              // 取り消し
					if(obj == btnLoad)   {loadData();  repaint();  return;}   // Load
					if(obj == btnSave)   {saveData();  return;}               // Save
					// End renders the shapes, hands the image to the outer frame and closes the
					// dialog.
					if(obj == btnE)   {endP(0, null);  }                      // 終了
					// Shape buttons and undo end here: the select-mode flags are cleared and the
					// pressed shape button is highlighted with its instructions.
					modeDel = 0;  modeMov = 0;  prompt(0);
        	repaint();
				}
			};
      for(int i = 0; i < btn.length; i++) {
      	if(!strBtn[i].equals("")) {
      		btn[i].addActionListener(al);
      	}
      }
			btnM.addActionListener(al);
			btnD1.addActionListener(al);
			btnD2.addActionListener(al);
			btnDC.addActionListener(al);
			btnLoad.addActionListener(al);
			btnSave.addActionListener(al);
			btnE.addActionListener(al);
			chkGD.addActionListener(al);
			chkGI.addActionListener(al);
			chkCP.addActionListener(al);
			colBtn = btn[0].getBackground();
			btnD1.setToolTipText("最後に入力された図形を削除する");
			btnDC.setToolTipText("削除または移動された図形をもとに戻す");
  		setVisible(true);
  	}
  	
    /**
     * Given the centre d3 of the circle through the three clicks, sets ang to the signed sweep
     * from the first to the third point through the second, with angles from atan2 in screen
     * coordinates (y down). Example: centre (0,0) and points (10,0), (0,10), (−10,0) give 0, 90,
     * 180 and dang 90 > 0. The sweep of 180 is stored as −180, which drawArc draws clockwise
     * through the lower point.
     */
    public void calcArc3P(int[] d3) {                       // ３点で決まる円弧  d3[]: 中心
    	double angl1 = Math.atan2(yc[0]-d3[1], xc[0]-d3[0])*180.0/Math.PI;
    	double angl2 = Math.atan2(yc[1]-d3[1], xc[1]-d3[0])*180.0/Math.PI;
    	double angl3 = Math.atan2(yc[2]-d3[1], xc[2]-d3[0])*180.0/Math.PI;
    	double dang = 0;
    	// The direction is read from the middle point's nearer neighbour, measured by squared
    	// chord length.
    	if((xc[1]-xc[0])*(xc[1]-xc[0])+(yc[1]-yc[0])*(yc[1]-yc[0]) < (xc[1]-xc[2])*(xc[1]-xc[2])+(yc[1]-yc[2])*(yc[1]-yc[2]))
    	{dang = angl2-angl1;}                // 距離が短い方の角度
    	else {dang = angl3-angl2;}
    	// Wrapping into −180..180 makes the step between neighbours the short way round, so its
    	// sign gives the turning direction.
    	if(dang > 180) dang -= 360;
    	else if(dang < -180) dang += 360;
    	// Unwrapping in that direction keeps the three angles monotonic, so angl3 − angl1 is the
    	// full sweep even past ±180.
    	if(dang > 0) {                       // 回転方向に合わせて角度を補正
				if(angl2 < angl1) angl2 += 360;
				if(angl3 < angl2) angl3 += 360;
			}else{
				if(angl2 > angl1) angl2 -= 360;
				if(angl3 > angl2) angl3 -= 360;
			}
			// Negation turns the screen-angle sense into drawArc's convention, in which positive
			// is counter-clockwise.
			ang = -(int)Math.round(angl3-angl1);   // 角度（ﾌﾟﾗｽは左回り）
		}
		
  	/**
  	 * Centre xc[0], start xc[1], end xc[2]. The sweep is the signed angle from the start direction
  	 * to the end direction, negated for drawArc and wrapped to −180..180, so the arc takes the
  	 * shorter way; coinciding points give an error and return 1. Example: start to the right (0°)
  	 * and end straight below on screen (atan2 90°) give −90, a quarter turn clockwise.
  	 */
  	public int calcArc2P() {                     // ２点で決まる円弧
  		if((xc[1] == xc[0] && yc[1] == yc[0]) ||
  			(xc[2] == xc[0] && yc[2] == yc[0]) || (xc[1] == xc[2] && yc[1] == yc[2])) {errMes(0);   return 1;}
    	double angl0 = Math.atan2(yc[1]-yc[0], xc[1]-xc[0])*180.0/Math.PI;
    	ang = -(int)Math.round(Math.atan2(yc[2]-yc[0], xc[2]-xc[0])*180.0/Math.PI - angl0);
    	if(ang > 180) ang -= 360;
    	else if(ang < -180) ang += 360;
    	return 0;
  	}
		
  	/**
  	 * Circumcentre by Cramer's rule from |P−P1|² = |P−P2|² and |P−P1|² = |P−P3|², written as a·x +
  	 * b·y = c. A zero determinant (collinear or repeated points) shows an error and returns 1.
  	 * Example (0,0), (2,0), (0,2): a1 −4, b1 0, c1 −4, a2 0, b2 −4, c2 −4, delta 16, centre (1,1).
  	 */
  	public int calcCir(int[] d3) {  // 円（３点指定）の中心
      double x1 = xc[0], y1 = yc[0], x2 = xc[1], y2 = yc[1], x3 = xc[2],  y3 = yc[2];
      double a1 = 2*(x1-x2), b1 = 2*(y1-y2), c1 = x1*x1-x2*x2+y1*y1-y2*y2;
      double a2 = 2*(x1-x3), b2 = 2*(y1-y3), c2 = x1*x1-x3*x3+y1*y1-y3*y3;
      double delta = a1*b2-a2*b1;
      if(delta == 0.0) {errMes(0);   return 1;}
			d3[0] = (int)Math.round(( c1*b2-c2*b1)/delta);
			d3[1] = (int)Math.round((a1*c2-a2*c1 )/delta);
			return 0;
  	}
  	
  	/**
  	 * A fifth of the shorter side: a 100 × 40 box gives 8, and painting passes twice that as the
  	 * arc size.
  	 */
  	public int calcCornerR() {
  		return Math.min(Math.abs(xc[1]-xc[0]), Math.abs(yc[1]-yc[0]))/5;     // 角の丸み（ｺｰﾅｰR付き用）
  	}
  	
    /**
     * Distance from a point to a segment. Example: segment (0,0)–(10,0) and point (5,3): rp 10, ra
     * √34, projection 5, so √(34 − 25) = 3.
     */
    public double calcDist(int px, int py, int x1, int y1, int x2, int y2) {    // 点pから線分(x1,y1)-(x2,y2)までの距離
    	double rp = Math.sqrt((x2-x1)*(x2-x1) + (y2-y1)*(y2-y1));
    	double ra = Math.sqrt((px-x1)*(px-x1) + (py-y1)*(py-y1));   // 点から始点までの距離
    	if(ra == 0.0) return 0.0;                   // 始点上の場合
    	if(rp == 0.0) return ra;                    // 線分が点の場合
    	double projX = (px-x1)*((x2-x1)/rp) + (py-y1)*((y2-y1)/rp);    // 点へのベクトルを線分上に射影
    	// A projection inside the segment means the foot of the perpendicular lies on it, and
    	// Pythagoras gives its length; otherwise the nearer end point counts.
    	if(projX >= 0 && projX <= rp)
				return Math.sqrt(ra*ra - projX*projX);
    	else if(projX < 0) return ra;
			else {
	    	double rf = Math.sqrt((px-x2)*(px-x2) + (py-y2)*(py-y2));   // 終点までの距離
				return rf;
    	}
    }
    
    /**
     * Takes the centre xc[0], a point on one axis xc[1] and a point xc[2] that fixes the other
     * axis. Sets ang to minus the axis angle in degrees and rotates points 1 and 2 back about the
     * centre so the axis lies horizontal. Afterwards |Δx| and |Δy| of (xc[1], yc[1]) from the
     * centre are the two half-axes. Example: centre (0,0) and axis point (0,10) give 90°, ang −90,
     * and point 1 becomes (10,0).
     */
    public void calcEllipse() {
    	double ang = Math.atan2(yc[1]-yc[0], xc[1]-xc[0]);
  		double cosX = Math.cos(ang), sinX = Math.sin(ang);
    	this.ang = -(int)Math.round(ang*180.0/Math.PI);
			for(int i = 1; i <= 2; i++) {
				double x2 = xc[0] + (xc[i]-xc[0])*cosX + (yc[i]-yc[0])*sinX;
				double y2 = yc[0] - (xc[i]-xc[0])*sinX + (yc[i]-yc[0])*cosX;
				xc[i] = (int)Math.round(x2);  yc[i] = (int)Math.round(y2);
			}
			yc[1] = yc[2];
    }
    
    /**
     * For a rectangle the first click is a corner, the second fixes the edge direction and length,
     * and the third the other side. The stored pair then becomes the opposite corner in the
     * unrotated frame.
     */
    public void calcRect() {                     // ３点から長方形生成
			calcEllipse();
    }
    
  	/**
  	 * Text direction toward the second click, negated for the same convention as arcs; identical
  	 * points give horizontal text.
  	 */
  	public int calcStrAng() {                    // 文字列（開始２点）
  		if(xc[0] == xc[1] && yc[0] == yc[1]) return 0;
			return -(int)Math.round(Math.atan2(yc[1]-yc[0], xc[1]-xc[0])*180.0/Math.PI);
  	}
  	
		/**
		 * Handles one click. In select mode it only acts during click-delete. Otherwise the point
		 * is snapped to the grid when grid input is on and stored, and the shape is stored once
		 * cmd has the points it needs.
		 */
		public void clickP(int x, int y) {                       // 現在位置取込み（クリック）
    	int[] d3 = new int[3];
      if(cmd < 0) {           // 要素選択モード
      	// modeDel stays at k+2 after a successful delete, so each further click deletes the next
      	// nearest shape until a click finds none.
      	if(modeDel >= 2) delElem2();
      	return;
      }
			if(nc < 3) {
      	if(chkGI.isSelected()) {
      		// Rounds to the nearest multiple of the 10-pixel grid: 47 becomes 50 and 44 becomes
      		// 40.
      		x = (int)Math.round((double)x/grid)*grid;
      		y = (int)Math.round((double)y/grid)*grid;
      	}
				xc[nc] = x;      yc[nc] = y;
				nc++;
			}
      switch(cmd) {
        case 0: // 直線
        	if(nc == 2) {storeD(cmd, xc[0], yc[0], xc[1], yc[1], 0);}
          break;
        case 1: // 円（中心＆１点）
        	if(nc == 2) {storeD(cmd, xc[0], yc[0], xc[1], yc[1], 0);}
          break;
        case 2: case 14:  // 円弧（中心＆２点）             ||  扇形
        	if(nc == 3) {
        		if(calcArc2P() == 0)
	          storeD(cmd, xc[0], yc[0], xc[1], yc[1], ang);
        	}
        	break;
        case 3: // 楕円（中心＆１点）
        	if(nc == 2) {storeD(cmd, xc[0], yc[0], xc[1], yc[1], 0);}
        	break;
        case 4: // 長方形（２点）
        	if(nc == 2) {storeD(cmd, xc[0], yc[0], xc[1], yc[1], 0);}
        	break;
        case 5: case 11: case 17: // 文字列（水平 || 垂直 || 任意角度）
        	// Parsed as (cmd < 17 && nc == 1) || nc == 2: horizontal and vertical text need only
        	// the anchor, while text at any angle also needs a direction point.
        	if(cmd < 17 && nc==1 || nc==2) {
        		repaint();
						String st2 = JOptionPane.showInputDialog("表示する文字列：", moji);
						// A cancelled or empty input discards the anchor, so the next click starts
						// a new text.
						if(st2 != null && st2.length() > 0 && n < NMAX) {
							str[n] = st2;
							fontN = cbFn.getSelectedIndex();
							fontS = cbFs.getSelectedIndex();
	            if(cmd ==  5) ang = 0;
	            else if(cmd == 11) ang = 90;
	            else               ang = calcStrAng();
							// For text, the second coordinate pair holds the font-family and style
							// indices instead of a point.
							storeD(cmd, xc[0], yc[0], fontN, fontS, ang);
	            moji = st2;
						}
						else                          {nc = 0;}
        	}
          break;
        case 6: // 水平線（開始２点）
        	// The end point takes the start's y, so the line is exactly horizontal; the vertical
        	// case below takes the start's x.
        	if(nc == 2) {storeD(cmd, xc[0], yc[0], xc[1], yc[0],0);}
        	break;
        case 7: // 円（３点指定）
          // The circumcentre becomes the centre and the first click the rim point, stored as kind
          // 7, which paints as a circle because 7 % 6 = 1.
          if(nc == 3) {
          	if(calcCir(d3) == 0)
              storeD(cmd, d3[0], d3[1], xc[0], yc[0],0);
          }
          break;
        case 8: // 円弧（始点＆途中＆終点の３点指定）
          // Stored as centre, start point and sweep, the same layout as the two-point arc, since 8
          // % 6 = 2.
          if(nc == 3) {
          	if(calcCir(d3) == 0) {
            	calcArc3P(d3);
	            storeD(cmd, d3[0], d3[1], xc[0], yc[0], ang);
          	}
          }
          break;
        case 9: // 楕円（中心＆長軸点＆短軸１点）
          if(nc == 3) {
						calcEllipse();
	        	storeD(cmd, xc[0], yc[0], xc[1], yc[1], ang);
          }
          break;
        case 10: // 長方形（３点指定）
          if(nc == 3) {
						calcRect();
            storeD(cmd, xc[0], yc[0], xc[1], yc[1], ang);
          }
          break;
        case 12: // 垂直線（開始２点）
        	if(nc == 2) {storeD(cmd, xc[0], yc[0], xc[0], yc[1],0);}
        	break;
        case 16: // ｺｰﾅｰR付き長方形
          if(nc == 2) {
          	// The corner radius goes into the slot that other shapes use for an angle.
          	int dc = calcCornerR();                  // 角の丸み
	        	storeD(cmd, xc[0], yc[0], xc[1], yc[1], dc);
          }
          break;
      }
      repaint();
  	}
  	
  	/**
  	 * Deletes the most recent live shape by shrinking n, dropping trailing deleted rows on the
  	 * way. The shape's row stays intact above n, so undo can restore it with n++; with no rows an
  	 * error is shown.
  	 */
  	public void delElem1() {  // 直前削除
  		modeDel = 1;  modeMov = 0;
  		if(n > 0) {
  			for(int i = n-1; i >= 0; i--) {   // 削除済み要素を飛ばして直前の有効要素まで戻る
  				if(dd[i][0] >= 0) {n--;  na--; break;}
  				else              {n--;}
  			}
  		}
  		else {errMes(5); modeDel = 0;}
			flagCan = 1;
			repaint();
  	}
  	
  	/**
  	 * Marks the shape nearest to (xpos, ypos) as deleted by subtracting 1000 from its code. This
  	 * keeps the row restorable and makes the code negative, so painting, saving and selection skip
  	 * it.
  	 */
  	public void delElem2() {                     //  指定削除
      int index = selectE();
      if(index >= 0) {
      	dd[index][0] -= 1000;
      	modeDel = index+2;  na--;
				flagCan = 1;
      }
      else  {errMes(5);   modeDel = 0;}
      repaint();
  	}
  	
  	/**
  	 * One-level undo of the last delete or move, chosen by modeDel and modeMov. A move is reversed
  	 * by subtracting the accumulated drag and rebuilding the characteristic points.
  	 */
  	public void delElemC() {                     // 取り消し
			if(flagCan == 0) {errMes(6);  return;}
  		if(modeDel == 1) {n++;  na++;  modeDel = 0;}
  		else if(modeDel > 1) {dd[modeDel-2][0] += 1000;  na++;}
  		else if(modeMov > 1) {
  			// Text keeps its anchor only in [3], [4], the other pair being font indices, so only
  			// one pair is moved back; other shapes move both pairs.
  			int iC = dd[modeMov-2][0]%100%6;
  			int iC2 = 2;
  			if(iC == 5) iC2 = 1;
  			for(int i = 0; i < iC2; i++) {
    			dd[modeMov-2][2*i+3] -= moveX;   dd[modeMov-2][2*i+4] -= moveY;
  			}
  			storeCP(modeMov-2);
  		}
  		else {errMes(6);  modeDel = 0;}
			flagCan = 0;
			repaint();
  	}
  	
  	/**
  	 * Paints the shapes without grid or markers into an image the size of the drawing panel and
  	 * reports the live count in nElem. With fImage 0 (End) the image replaces the outer source
  	 * after an optional save in application mode, and the dialog closes; with 1 (Save as .jpg) it
  	 * is only written to the given file.
  	 */
  	public void endP(int fImage, File file) {               // end
  		// w and h come from the panel's last paint.
  		offi = pC.createImage(w, h);
			offg = offi.getGraphics();
			paintCAD(offg, 0);
  		nElem = na;
  		if(na > 0) {
				if(chkF.isSelected()) {
					((Graphics2D)offg).setStroke(new BasicStroke(2.0f));	
	    		offg.setColor(Color.GREEN);
	    		offg.drawRect(1, 1, w-2, h-2);
	    	}
	    	if(appletMode == 0) imageOUT(offi, file);                // image out
	    	if(fImage == 0) img = offi;
	    }
			if(fImage == 0) dispose();
  	}
  	
  	public void errMes(int err) {
  		String s = "";
  		if     (err == 0)  s = "3点が不正";
  		if     (err == 5)  s = "削除対象要素なし";
  		if     (err == 6)  s = "取消し対象要素なし";
  		if     (err == 7)  s = "移動対象要素なし";
  		if     (err == 9)  s = "要素数 = 0";
			Toolkit.getDefaultToolkit().beep();
			JOptionPane.showMessageDialog(this, s, "message", JOptionPane.PLAIN_MESSAGE);
  	}
  	
  	/**
  	 * With a file given, op keeps its initial 0, which equals JFileChooser.APPROVE_OPTION, so the
  	 * write goes ahead without a chooser. The image is written as JPEG through ImageIO.
  	 */
  	public void imageOUT(Image img, File file) {           // image out
  		if(img == null) return;
  		int op = 0;
  		if(file == null) {
      	JFileChooser jfc = new JFileChooser(curDir);
      	jfc.addChoosableFileFilter(new MyFilter(2));
      	op = jfc.showSaveDialog(this);
      	file = jfc.getSelectedFile();
  		}
      if(op == JFileChooser.APPROVE_OPTION && file != null) {
      	curDir = file.getParent();
				try {
					ImageIO.write((BufferedImage)img, "JPEG", file);
				} catch(IOException e) {e.printStackTrace();
				}
      }
  	}
  	
    /**
     * Reads the text format that saveData writes: the shape count, then for each shape one line of
     * eight comma-terminated integers and one line with its text. The current shapes are replaced
     * by setting n and na to the count, and every row's characteristic points are rebuilt.
     */
    public void loadData() {
        JFileChooser jfc = new JFileChooser(curDir);
    	  jfc.addChoosableFileFilter(new MyFilter(0));
        int op = jfc.showOpenDialog(this);
      	File file = jfc.getSelectedFile();
        if(op == JFileChooser.APPROVE_OPTION && file != null) {
        	curDir = file.getParent();
		      try (BufferedReader br = new BufferedReader(new FileReader(file))) {
		    		n = na = Integer.parseInt(br.readLine());  // データ個数
		    	  for(int i = 0; i < n; i++) {          // 図形情報の読込み
	            String line = br.readLine();
        	  	int pos = 0;
        	  	for(int j = 0; j < 8; j++) {         // 8: 文字列を除く数値項目数
              	// Each value is cut up to the next comma, so every field, the last one included,
              	// must end with a comma.
              	int pos2 = line.indexOf(",", pos);
        	  		dd[i][j] = Integer.parseInt(line.substring(pos, pos2));
        	  		pos = pos2 + 1;
        	  	}
	        	  str[i] = br.readLine();
	        	  storeCP(i);
		    	  }
		      } catch(IOException e) {e.printStackTrace();
		      }
        }
    	}

		/**
		 * Active only after the move button. A press picks the nearest shape and resets the drag
		 * total; a drag shifts its stored points by the mouse step since the previous event and
		 * rebuilds its characteristic points; a release only records the position.
		 */
		public void moveElem(int mode, MouseEvent ev) {    // 要素移動
			if(modeMov == 0) return;

			int x = ev.getX();
			int y = ev.getY();
			if(mode == 0) {                                        // クリック
		  	xpos = x;	  ypos = y;
				moveX = moveY = 0;
				int index = selectE();
	      if(index >= 0) modeMov = index+2;
	      else          {errMes(7);   modeMov = 0;}
			}
			else if(mode == 1) {                                   // ドラッグ
				// A drag without a successful pick changes nothing.
				if(modeMov < 2) return;
	  		int iC = dd[modeMov-2][0]%100%6;
	  		int iC2 = 2;
	  		if(iC == 5) iC2 = 1;
	  		for(int i = 0; i < iC2; i++) {
	    		dd[modeMov-2][2*i+3] += x-xpos;   dd[modeMov-2][2*i+4] += y-ypos;
	  		}
				storeCP(modeMov-2);
				// The running total lets undo put the shape back in one step.
				moveX += x-xpos;   moveY += y-ypos;
				flagCan = 1;
			}
    	// Remembered so the next drag event moves by its own step only.
    	xpos = x;    ypos = y;
      repaint();
		}
  		
    /**
     * Draws every live shape. Mode 1 is the on-screen panel with grid, characteristic points,
     * pending clicks and cursor coordinates; mode 0 is the exported image with shapes only. The
     * transform and font are saved first and restored after each rotated shape and at the end.
     */
    public void paintCAD(Graphics g, int mode) {                       // 図形の描画（mode 0: 画像出力用）
			Graphics2D g2 = (Graphics2D)g;
			AffineTransform at = g2.getTransform();                // 座標系の保存
    	Font f = g2.getFont();
			w = pC.getWidth();  h = pC.getHeight();
	    if(mode == 1 && chkGD.isSelected()) {                      // Grid表示
    		g.setColor(new Color(0xDDDDDD));
    		for(int i = 0; i < w; i++) {
    			g.drawLine(i*grid, 2, i*grid, h-2);
      	}
    		for(int i = 0; i < h; i++) {
    			g.drawLine(2, i*grid, w-2, i*grid);
      	}	
    	}
    	for(int i = 0; i < n; i++) {
    		int n0 = dd[i][0];
    		if(n0 < 0)  continue;                                    // n0<0: 削除された要素
    		int iC = n0%100%6;
    		int n1 = n0/100;  // 0: 通常線，1: 塗りつぶし，>= 2: シフト重ね描き
      	g2.setColor(col[dd[i][1]]);                              // 色
      	// Text takes its size from cbS's item at the stored index and its family and style from
      	// [5] and [6]; other shapes parse cbB's item as the stroke width.
      	if(iC == 5)  {size = Integer.parseInt((String)(cbS.getItemAt(dd[i][2])));
      	g2.setFont(new Font((String)itemFn[dd[i][5]], itemFsi[dd[i][6]], size));}
      	else         {lineW = Integer.parseInt((String)(cbB.getItemAt(dd[i][2])));
        g2.setStroke(new BasicStroke(lineW));}                       // 線の太さ
    		switch(iC) {
        	case 0: {                                            // 直線
      			if(n1 < 2) {g.drawLine(dd[i][3], dd[i][4], dd[i][5], dd[i][6]);}
						else {
							// Shift copies are offset perpendicular to the line in steps of a
							// fifth of its length. Example (0,100)–(100,100): copies at y 100, 80,
							// 60, 40 and 20.
							double ang0 = -Math.atan2(dd[i][6]-dd[i][4], dd[i][5]-dd[i][3]);
		      		double cosX = Math.cos(ang0), sinX = Math.sin(ang0);
							int r = (int)(Math.sqrt((dd[i][3]-dd[i][5])*(dd[i][3]-dd[i][5]) + (dd[i][4]-dd[i][6])*(dd[i][4]-dd[i][6])));
							for(int j = 0; j < shift; j++) {
								int s = r*j/shift;
								g.drawLine((int)(Math.round(dd[i][3]-s*sinX)), (int)(Math.round(dd[i][4]-s*cosX)),
								           (int)(Math.round(dd[i][5]-s*sinX)), (int)(Math.round(dd[i][6]-s*cosX)));
							}
	      		}
          	break;
        	}
        	case 1: {                                            // 円（中心＆１点）
        		int r = (int)Math.sqrt((dd[i][3]-dd[i][5])*(dd[i][3]-dd[i][5]) + (dd[i][4]-dd[i][6])*(dd[i][4]-dd[i][6]));
      			// Shift mode draws five concentric circles with radii r/5 up to r.
      			if(n1 == 0) {g.drawOval(dd[i][3]-r, dd[i][4]-r, 2*r,  2*r );}
      			else if(n1 == 1) {g.fillOval(dd[i][3]-r, dd[i][4]-r, 2*r,  2*r );}
      			else {for(int j = 1; j <= shift; j++) {
        			int s = r*j/shift;
      				g.drawOval(dd[i][3]-s, dd[i][4]-s, 2*s, 2*s);
        		}}
      			break;
        	}
        	case 2: {                                            // 円弧（中心＆２点） || 扇形
        		int r = (int)Math.sqrt((dd[i][3]-dd[i][5])*(dd[i][3]-dd[i][5]) + (dd[i][4]-dd[i][6])*(dd[i][4]-dd[i][6]));
			    	// The start angle is the negated screen angle of the start point, in drawArc's
			    	// convention, and [7] is the signed sweep.
			    	int angl0 = -(int)Math.round(Math.atan2(dd[i][6]-dd[i][4], dd[i][5]-dd[i][3])*180.0/Math.PI);
        		ang = dd[i][7];
      			if(n1 == 0) {g.drawArc(dd[i][3]-r, dd[i][4]-r, 2*r,  2*r, angl0, ang );}
      			else if(n1 == 1) {g.fillArc(dd[i][3]-r, dd[i][4]-r, 2*r,  2*r, angl0, ang );}
      			else {for(int j = 1; j <= shift; j++) {
      				int s = r*j/shift;
      				g.drawArc(dd[i][3]-s, dd[i][4]-s, 2*s,  2*s, angl0, ang );
      			}}
            // Only the sector kind adds the two radius lines; y is subtracted because screen y
            // points down.
            if(n0 % 100 == 14) {                                             // 扇形の半径線の描画
	            double a0 = angl0*Math.PI/180.0;
	            int x1 = (int)Math.round(dd[i][3]+r*Math.cos(a0));
	            int y1 = (int)Math.round(dd[i][4]-r*Math.sin(a0));
	            g.drawLine(dd[i][3], dd[i][4], x1, y1);
	            a0 = (angl0+ang)*Math.PI/180.0;
	            x1 = (int)Math.round(dd[i][3]+r*Math.cos(a0));
	            y1 = (int)Math.round(dd[i][4]-r*Math.sin(a0));
	            g.drawLine(dd[i][3], dd[i][4], x1, y1);
      			}
          	break;
        	}
        	case 3: {                                            // 楕円（中心＆１点）
        		int dx  = Math.abs(dd[i][3]-dd[i][5]), dy = Math.abs(dd[i][4]-dd[i][6]), x0 = -dx, y0 = -dy;   // 非回転時の描画座標(x0, y0)
        		// The ellipse is drawn centred on the origin after moving the origin to its centre
        		// and rotating by [7].
        		setAffine(g2, dd[i][3], dd[i][4], dd[i][7]);
          	if(n1 == 0) g.drawOval(x0, y0, 2*dx, 2*dy);
          	else if(n1 == 1) g.fillOval(x0, y0, 2*dx, 2*dy);
          	else {for(int j = 1; j <= shift; j++) {
          		int dx2 = dx*j/shift, dy2 = dy*j/shift;
          		g.drawOval(-dx2, -dy2, 2*dx2, 2*dy2);
          	}}
          	g2.setTransform(at);
          	break;
        	}
        	case 4: {                                            // 長方形（２点） || ｺｰﾅｰR付き長方形
        		int dx = Math.abs(dd[i][3]-dd[i][5]), dy = Math.abs(dd[i][4]-dd[i][6]);
          	// Kinds 4 and 10 stay at 10 or below after %100; kind 16, the rounded rectangle, takes
          	// the else branch.
          	if(n0 % 100 <= 10) {                                 // 角度付き長方形
            	int x0 = -dx/2, y0 = -dy/2;                      // 非回転時の描画座標（対角線の中点基準）
            	// Rotating the stored diagonal by [7] undoes the rotation made in calcRect and
            	// yields the on-screen opposite corner; the diagonal's midpoint is the centre used
            	// for the transform.
            	double angl0 = dd[i][7]*Math.PI/180;
            	double cosX = Math.cos(angl0), sinX = Math.sin(angl0);
            	// 回転後の対角点(x2, y2）の取得
        			double x2 = dd[i][3] + (dd[i][5]- dd[i][3])*cosX + (dd[i][6]-dd[i][4])*sinX;
        			double y2 = dd[i][4] - (dd[i][5]- dd[i][3])*sinX + (dd[i][6]-dd[i][4])*cosX;
        			x2 = (int)Math.round((dd[i][3]+x2)/2);   y2 = (int)Math.round((dd[i][4]+y2)/2);
        			setAffine(g2, (int)x2, (int)y2, dd[i][7]);    // 移動（対角点の中点）、回転を行う
            	if(n1 == 0) g.drawRect(x0, y0, dx, dy);
            	else if(n1 == 1) g.fillRect(x0, y0, dx, dy);
            	else {for(int j = 1; j <= shift; j++) {
  	    			int dx2 = dx*j/shift, dy2 = dy*j/shift;
  	    			g.drawRect(-dx2/2, -dy2/2, dx2, dy2);
          		}}
	          	g2.setTransform(at);
            	break;
        		}
        		else {                                             // ｺｰﾅｰR付き長方形
            	// The top-left corner is the smaller of each coordinate pair, since the two clicks
            	// can come in any order; shift copies shrink around the centre instead.
            	int x3 = dd[i][3], y3 = dd[i][4];
            	if(dd[i][3] > dd[i][5])      x3 = dd[i][5];
            	if(dd[i][4] > dd[i][6])      y3 = dd[i][6];
            	int xC  = (dd[i][3] + dd[i][5])/2;
            	int yC  = (dd[i][4] + dd[i][6])/2;
        			dx  = Math.abs(dd[i][3]-dd[i][5]);
        			dy  = Math.abs(dd[i][4]-dd[i][6]);
        			int r4 = dd[i][7];                    // 角の丸み
          		if(n1 == 0) g.drawRoundRect(x3, y3, dx, dy, r4*2, r4*2);
          		else if(n1 == 1) g.fillRoundRect(x3, y3, dx, dy, r4*2, r4*2);
          		else {for(int j = 1; j <= shift; j++) {
          			int dx2 = dx*j/shift, dy2 = dy*j/shift, r5 = r4*j/shift;
          			g.drawRoundRect(xC-dx2/2, yC-dy2/2, dx2, dy2, r5*2, r5*2);
          		}}
        		}
          	break;
        	}
        	case 5: {                                            // 文字列
        		// Text is drawn with its baseline start at the new origin, so the anchor click is
        		// the baseline's left end.
        		setAffine(g2, dd[i][3], dd[i][4], dd[i][7]);   // 原点移動，回転
	        	if(n1 < 2) g.drawString(str[i], 0, 0);           // 文字列
          	else {for(int j = 0; j < shift; j++) {
          		// Shift copies stack upward by one font size each, along the rotated frame.
          		int y0 = size*j;
          		g.drawString(str[i], 0, -y0);           // 文字列
          	}}
          	g2.setTransform(at);                               // 座標変換の復旧
          	break;
        	}
        }
      }
			// The exported image gets shapes only.
			if(mode == 0) return;
			g2.setStroke(new BasicStroke(1.0f));
      if(modeCP == 1)  paintCP(g);                             // 特性点表示
 			// Pending clicks appear as small crosses, so the user sees which points are already
 			// taken.
 			for(int i = 0; i < nc; i++) {                            // 現在入力点出力
       	g.setColor(Color.BLACK);
        g.drawLine(xc[i]-1, yc[i], xc[i]+1, yc[i]);
        g.drawLine(xc[i], yc[i]-1, xc[i], yc[i]+1);
      }
      g.setFont(f);
      g.setColor(Color.GRAY);
      g.drawString("( "+xpos+", "+ypos+" )", 5, h-5);
      // The label shows live shapes, and its tooltip the rows used, deleted ones included.
      labN.setText("要素数: "+na);
      labN.setToolTipText("array usage: "+n);
    }
    
    /**
     * Marks each characteristic point of every live shape with a small gray cross.
     */
    public void paintCP(Graphics g) {                        // 特性点表示
    	for(int i = 0; i < n; i++) {                           // 有効図形のみ
    		if(dd[i][0] < 0)  continue;
      	g.setColor(Color.GRAY);
      	for(int j = 0; j < ddcp[i][0]; j++) {                //   ddcp[i][0]: 特性点数
       		int x0 = ddcp[i][2*j+1], y0 = ddcp[i][2*j+2];
       		g.drawLine(x0-1, y0, x0+1, y0);
       		g.drawLine(x0, y0-1, x0, y0+1);
      	}
      }
    }
  	
  	/**
  	 * Resets all button colours. Mode 0 highlights the current shape button and shows its
  	 * instructions, prefixed by type and button name; modes 1 and 3 enter move and click-delete
  	 * mode, clearing cmd so clicks select; modes 2 and 4 only clear the prompt.
  	 */
  	public void prompt(int mode) {       // 指示文
  		for(int i = 0; i < btn.length; i++) {
  			btn[i].setBackground(colBtn);
  		}
  		btnM.setBackground(colBtn);   btnD2.setBackground(colBtn);
  		String str = " ";
  		if(mode == 0 && cmd >= 0 && cmd < btn.length) {
  			btn[cmd].setBackground(colMod);
				switch(cmd) {
        	case 0:  str = "始点と終点を指示（右ｸﾘｯｸで定義済み特性点選択、他の定義でも有効）";  break;  // 直線
        	case 1:  str = "中心と円周上の１点を指示";  break;                                        // 円（中心＆１点）
        	case 2:  str = "中心と円弧の始点・終点を指示";  break;                                 // 円弧
        	case 3:  str = "中心と領域矩形の頂点を指示";  break;                                   // 楕円
        	case 4:  str = "対角線上の２点を指示";  break;                                          // 長方形
        	case 5:  str = "始点を指示";  break;                                                    // 文字列
        	case 6:  str = "始点と終点を指示";  break;                                              // 水平
        	case 7:  str = "３点を指示";  break;                                                    // 円（３点指定）
        	case 8:  str = "３点（始点・中間点・終点）を指示";  break;                             // 円弧（３点指定）
        	case 9:  str = "中心と長径、短径の２点を指示";  break;                                  // 楕円（中心＆長径点＆短径１点）
        	case 10: str = "３頂点を順に指示";  break;                                              // 長方形（３点指定）
        	case 11: str = "始点を指示";  break;                                                    // 文字列（垂直）
        	case 12: str = "始点と終点を指示";  break;                                              // 垂直
        	case 14: str = "中心と円弧の始点・終点を指示";  break;                                 // 扇形
        	case 16: str = "対角線上の２点を指示";  break;                                          // ｺｰﾅｰR付き長方形
        	case 17: str = "始点と方向点を指示";  break;                                            // 文字列（任意角度）
				}
				// cmd % 6 picks the type label above the button's column.
				str = labK[cmd%6].getText() + "　" + btn[cmd].getText() + "　:　" + str;
  		}
  		else if(mode == 1)   {cmd = -1;  modeDel = 0;  modeMov = 1;
  			btnM.setBackground(colMod);
				str = btnM.getText() + "　：　移動する図形（の線上）を指示";
  		}
  		else if(mode == 2)   {                                            // 直前削除
  		}
  		else if(mode == 3)   {cmd = -1;  modeDel = 2;  modeMov = 0;
  			btnD2.setBackground(colMod);
				str = btnD2.getText() + "　：　削除する図形（の線上）を指示";
  		}
			labPrompt.setText(str);
  	}
  	
    /**
     * A name ending in .jpg writes the picture through endP. Any other name gets the text format
     * loadData reads: na first, then live rows only, so the count matches the rows written.
     */
    public void saveData() {
    	if(na == 0) {errMes(9);   return;}
    	JFileChooser jfc = new JFileChooser(curDir);
  	  jfc.addChoosableFileFilter(new MyFilter(1));
      int op = jfc.showSaveDialog(this);
      File file = jfc.getSelectedFile();
      if(op == JFileChooser.APPROVE_OPTION && file != null) {
    	  if(file.getName().endsWith(".jpg")) {
      		endP(1, file);  return;
       	}
      	curDir = file.getParent();
				try {
					FileWriter fw = new FileWriter(file);
					PrintWriter pw = new PrintWriter(fw);
	    		pw.println(""+na);                                   // 配列使用数ではなく要素数
	    		for(int i = 0; i < n; i++) {
	    			if(dd[i][0] < 0)  continue;                        // 削除されていない要素のみ保存
	    			String line = "";
		    		for(int j = 0; j < 8; j++) {
		    			line = line + dd[i][j] + ",";
		    		}
		    		pw.println(line);
		    		pw.println(str[i]);                                // 文字列
		    	}
				 	pw.close();
				} catch(IOException e) {e.printStackTrace();
				}
      }
    }
    
  	/**
  	 * Returns the live row whose outline is nearest to (xpos, ypos), or −1 when none is live.
  	 * Lines use distance to the segment; rectangles and text use the nearest of four edges through
  	 * their characteristic corners; circles use |distance to centre − r|; arcs and ellipses use
  	 * the closest of points sampled about every 0.1°.
  	 */
  	public int selectE() {                       // 要素選択
  		int index = -1;
  		double min = Double.MAX_VALUE;
  		double delta = 0.1;
	    for(int i = 0; i < n; i++) {
    		int n0 = dd[i][0];
    		if(n0 < 0)  continue;                                    // n0<0: 削除された要素
	    	double dmin = Double.MAX_VALUE;
	    	int iC = n0%100%6;
    		switch(iC) {
    			case 0: case 4: case 5: {                // 線分・長方形・文字列
  	    		if(iC == 0) {dmin = calcDist(xpos, ypos, ddcp[i][1], ddcp[i][2], ddcp[i][3],  ddcp[i][4]);}  // 線分
  	    		else {                                      // 長方形・文字列の外周
	  		  		for(int j = 0; j < 4; j++) {
	    	    		int k = 2*j+3;
	  	    			// Edges run from corner 1 to 2 to 3 to 4; the last one closes back to
	  	    			// corner 1.
	  	    			if(j == 3) k = 1;                   // 最後の辺は始点へ戻る
  	    				double dtmp = calcDist(xpos, ypos, ddcp[i][2*j+1], ddcp[i][2*j+2], ddcp[i][k], ddcp[i][k+1]);
	    	    		if(dtmp < dmin) dmin = dtmp;
	  	    		}
  	    		}
  	    		break;
  	    	}
  	    	case 1: case 2: {                           // 円・円弧
  	    		double r = Math.sqrt((dd[i][3]-dd[i][5])*(dd[i][3]-dd[i][5]) + (dd[i][4]-dd[i][6])*(dd[i][4]-dd[i][6]));
  	    		if(iC == 1) {
  	    			dmin = Math.abs(Math.sqrt((dd[i][3]-xpos)*(dd[i][3]-xpos) + (dd[i][4]-ypos)*(dd[i][4]-ypos)) - r);
  	    			break;
  	    		}
        		double a0 = Math.atan2(dd[i][6]-dd[i][4], dd[i][5]-dd[i][3]);    // 始点の角度
          	// Negating [7] turns the drawArc sweep back into the screen-angle direction, so the
          	// samples follow the arc as drawn.
          	double da = -dd[i][7]*Math.PI/180.0;                             // 画面座標系での角度
          	for(int j = 0, nmax = (int)Math.abs(dd[i][7]/delta)+1; j <= nmax; j++) {
  	    			double a1 = a0 + da*j/nmax;
	    			  double x3 = dd[i][3] + r*Math.cos(a1);  double y3 = dd[i][4] + r*Math.sin(a1);
  	    			double dtmp = Math.sqrt((x3-xpos)*(x3-xpos) + (y3-ypos)*(y3-ypos));
  	    			if(dtmp < dmin) dmin = dtmp;
  	    		}
    	    	break;
          }
          case 3: {                                   // 楕円
        		double a0 = -dd[i][7]*Math.PI/180;
          	double cosX = Math.cos(a0), sinX = Math.sin(a0);
          	double ra = Math.abs(dd[i][3]-dd[i][5]), rb = Math.abs(dd[i][4]-dd[i][6]);
  	    		for(int j = 0, nmax = (int)(360.0/delta); j <= nmax; j++) {
          		double angl = 2*Math.PI*j/nmax;
        			double x2 = ra*Math.cos(angl),  y2 = rb*Math.sin(angl);
        			double x3 = dd[i][3] + x2*cosX + y2*sinX,  y3 = dd[i][4] + x2*sinX - y2*cosX;
  	    			double dtmp = Math.sqrt((x3-xpos)*(x3-xpos) + (y3-ypos)*(y3-ypos));
  	    			if(dtmp < dmin) dmin = dtmp;
  	    		}
    	    	break;
          }
  	    }
    	    
      	if(dmin < min) {index = i;  min = dmin;}
    	}
			return index;
    }
  	
  	/**
  	 * Moves xpos and ypos to the characteristic point nearest (px, py) by squared distance; unless
  	 * point display is on, only line end points count. Returns the row, or −1 with the position
  	 * unchanged.
  	 */
  	public int selectP(int px, int py) {                       // 最寄りの特性点へ現在位置を移動
    	int index = -1;
    	double min = Double.MAX_VALUE;
    	for(int i = 0; i < n; i++) {                             // 有効図形のみ
    		if(dd[i][0] < 0)  continue;
    		if(modeCP != 1 && dd[i][0]%100%6 != 0) continue;
      	for(int j = 0; j < ddcp[i][0]; j++) {                //  ddcp[i][0]: 特性点数
      		double min2 = (ddcp[i][2*j+1]-px)*(ddcp[i][2*j+1]-px) + (ddcp[i][2*j+2]-py)*(ddcp[i][2*j+2]-py);
  	    	if(min2 < min) {
  	    		xpos = ddcp[i][2*j+1];  ypos = ddcp[i][2*j+2];
     	   		min = min2;  index = i;
  	    	}
        }
      }
			return index;
    }
  	
  	/**
  	 * Fills ddcp[i] from dd[i]. Every shape gets its first point; lines add their end, arcs their
  	 * start and computed end points, and rectangles and text the three other corners of their
  	 * rotated box. Circles and ellipses keep only their centre.
  	 */
  	public void storeCP(int i) {                               // 特性点登録（dd[][]→ddcp[][]）
  		ddcp[i][0] = 1;
    	ddcp[i][1] = dd[i][3];   ddcp[i][2] = dd[i][4];
  		switch(dd[i][0]%100%6) {
  			case 0:
  				ddcp[i][3] = dd[i][5];   ddcp[i][4] = dd[i][6];  ddcp[i][0]++;
  				break;
  			case 2:          // 円弧：始点、終点
      		ddcp[i][3] = dd[i][5];   ddcp[i][4] = dd[i][6];
      		int r = (int)Math.sqrt((dd[i][3]-dd[i][5])*(dd[i][3]-dd[i][5]) + (dd[i][4]-dd[i][6])*(dd[i][4]-dd[i][6]));  // 半径
      		// End direction = start angle in drawArc's sense plus the sweep; the end point
      		// subtracts the sine because screen y points down.
      		double angl = (-(int)Math.round(Math.atan2(dd[i][6]-dd[i][4], dd[i][5]-dd[i][3])*180.0/Math.PI) + dd[i][7])*Math.PI/180;
      		ddcp[i][5] = (int)Math.round(dd[i][3] + r*Math.cos(angl));
      		ddcp[i][6] = (int)Math.round(dd[i][4] - r*Math.sin(angl));
      		ddcp[i][0] += 2;
      		break;
  			case 4: case 5: {                 // 長方形・文字列
          int x3, y3;
          // The rectangle uses its diagonal vector; text uses its width and an upward height.
          // Example: text 120 wide and 40 tall at (50,100), angle 0, gives corners (170,100),
          // (170,60) and (50,60).
          if(dd[i][0]%100%6 == 4) {x3 = dd[i][5]-dd[i][3];  y3 = dd[i][6]-dd[i][4];}
          else {                    // 文字列の外接矩形
          	size = Integer.parseInt((String)(cbS.getItemAt(dd[i][2])));
						FontMetrics fontm = getFontMetrics(new Font((String)itemFn[dd[i][5]], itemFsi[dd[i][6]], size));
          	x3 = fontm.stringWidth(str[i]);
          	y3 = -fontm.getAscent() - fontm.getDescent();
          }
          int[][] idd = {{x3, 0}, {x3, y3}, {0, y3}};              // 相対座標
          double ang = dd[i][7]*Math.PI/180;                       // 角度設定
          // For the rounded rectangle [7] holds the corner radius, not an angle.
          if(dd[i][0]%100 == 16) ang = 0;                          // ｺｰﾅｰR付きは回転なし
          double cosX = Math.cos(ang), sinX = Math.sin(ang);
      		for(int j = 0; j < 3; j++) {                             // 残り３頂点の回転
      			// Rotates in the same sense as setAffine, so the corners match what is drawn.
      			ddcp[i][2*j+3] = (int)Math.round(dd[i][3]+idd[j][0]*cosX+idd[j][1]*sinX);
      			ddcp[i][2*j+4] = (int)Math.round(dd[i][4]-idd[j][0]*sinX+idd[j][1]*cosX);
      		}
      		ddcp[i][0] += 3;
      		break;
  			}
  			default:
      		break;
  		}
  	}

  	/**
  	 * Appends a shape with the current colour, width or size, and fill or shift flag; shift wins
  	 * over fill when both are ticked, because it is assigned last.
  	 */
  	public void storeD(int iC, int x1, int y1, int x2, int y2, int param) {                    // データ登録
      colIx = cbC.getSelectedIndex();
      widIx = cbB.getSelectedIndex();
      charS = cbS.getSelectedIndex();

      if(n < NMAX) {
      	dd[n][0] = iC;                   // 図形種別
      	if(chkP.isSelected())      {dd[n][0] = iC+100;}                  // 塗りつぶし
      	if(chkS.isSelected())      {dd[n][0] = iC+200;}                  // シフト重ね描き
      	dd[n][1] = colIx;                // 色
      	if(iC%100%6 == 5)          {dd[n][2] = charS;}        // 文字サイズ
      	else                       {dd[n][2] = widIx;}                   // 線の太さ
      	dd[n][3] = x1;                   // 座標値（文字列：フォント名・スタイル）
      	dd[n][4] = y1;
      	dd[n][5] = x2;
        dd[n][6] = y2;
      	dd[n][7] = param;               // 回転角度，または角の丸み
    		storeCP(n);
      	n++;  na++;
      }
    	nc = 0;
  		// Only the polyline button continues: its end point becomes the next start, so each
  		// further click adds a segment.
  		if(iC == 0) {   // 折線の連続入力用
  			xc[0] = xc[1];  yc[0] = yc[1];  nc = 1;
  		}
  	}
  	
  	/**
  	 * Appends a translation to (dx, dy) and a rotation by angl degrees to the current transform.
  	 * The matrix maps (1,0) to (cos, −sin), which on screen, with y down, turns counter-clockwise
  	 * for positive angles, matching drawArc and the negated angles the calc methods store.
  	 */
  	public void setAffine(Graphics2D g2, int dx, int dy, int angl) {   // 座標系の変換
  		double ang = angl*Math.PI/180;
			double cosX = Math.cos(ang), sinX = Math.sin(ang);
  		AffineTransform at = new AffineTransform(cosX, -sinX, sinX, cosX, dx, dy);    // 原点移動と回転
	    g2.transform(at);
  	}
  }                                               // End of Dialog

//-----  The class for making FileFilter
  class MyFilter extends FileFilter {
  	/**
  	 * 0 accepts .dat only (loading), 1 accepts .dat or .jpg (saving), and any other value accepts
  	 * .jpg only (image export).
  	 */
  	int kind = 0;
  	
  	public MyFilter(int i) {
  		kind = i;
  	}
  	
    /**
     * Directories are always accepted, so the chooser can still navigate into folders.
     */
    public boolean accept(File file) {                // オーバーライド	
    	String s = file.getName();
    	if(kind == 0) {return s.endsWith(".dat") || file.isDirectory();}
    	if(kind == 1) {return s.endsWith(".dat") || s.endsWith(".jpg") || file.isDirectory();}
    	return s.endsWith(".jpg") || file.isDirectory();
    }

    public String getDescription() {                  // オーバーライド
    	if(kind == 0) return("*.dat");
    	if(kind == 1) return("*.dat または *.jpg");
    	return("*.jpg");
    }
  }
}
