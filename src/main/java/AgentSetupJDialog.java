/*
 * Builds and shows a fixed-layout window with three text fields (server URL, account ID, serial
 * key) plus Ok and Cancel buttons, and acts on the user's choice. Ok, or Enter while Ok has focus,
 * passes the three field values to MacSysAidAgent.setAndCheckSettings. An "OK" result shows a
 * confirmation, runs an external restart command and ends the JVM. Any other result shows a
 * warning and leaves the window open for another try. Cancel, Escape in any field or button, and
 * closing the window all end the process through PerformWindowClosing.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

/**
 * Components are package-visible fields, so the nested listener classes can compare event sources
 * against them.
 */
public class AgentSetupJDialog extends JFrame
{
	private static final long serialVersionUID = 3688504394090098738L;
  JPanel buttonsPanel = new JPanel();
  JPanel topPanel = new JPanel();
  JButton CancelButton = new JButton();
  JButton OkButton = new JButton();
  TitledBorder tb = new TitledBorder("");
  JTextField serverUrlTextField = new JTextField();
  JTextField accountIdTextField = new JTextField();
  JTextField serialKeyTextField = new JTextField();
  JLabel serverUrlLabel = new JLabel();
  JLabel accountIdLabel = new JLabel();
  JLabel serialKeyLabel = new JLabel();
  JLabel titleLabel = new JLabel();
  JLabel instructionsLabel = new JLabel();
  JLabel pictureLabel = new JLabel();
  /**
   * Set after the first addNotify so the inset correction runs once, even if the peer is
   * recreated.
   */
  boolean fComponentsAdjusted = false;

  public AgentSetupJDialog()
  {
    // With no layout manager, every child must be placed with setBounds, and those coordinates are
    // fixed pixels.
    getContentPane().setLayout(null);
    setBackground(Color.lightGray);
    setBounds(250, 250, 500, 350);
	// A missing setup.png on the classpath only leaves the default icon; it is not an error.
	URL iconURL = AgentSetupJDialog.class.getClassLoader().getResource(
	"setup.png");
	if (iconURL != null) {
		Image img = Toolkit.getDefaultToolkit().getImage(iconURL);
		if (img != null) {
			setIconImage(img);
		}
	}
    setResizable(false);

    setTitle("Setup - SysAid");
    buttonsPanel.setBounds(-10,306,700,74);
    buttonsPanel.setLayout(null);
    getContentPane().add(buttonsPanel);
    topPanel.setBounds(0,0,500,60);
    topPanel.setLayout(null);
    topPanel.setBackground(Color.white);
    getContentPane().add(topPanel);
    Font boldFont = new Font("times", Font.BOLD, 12);
    Font plainFont = new Font("times", Font.PLAIN, 12);
    serverUrlLabel.setText("SysAid Server URL:");
    serverUrlLabel.setBounds(40, 90, 120, 24);
    getContentPane().add(serverUrlLabel);
    serverUrlLabel.setFont(plainFont);
    serverUrlTextField.setBounds(40,110,420,22);
    serverUrlTextField.setText("");
    getContentPane().add(serverUrlTextField);
    accountIdLabel.setText("Account ID:");
    accountIdLabel.setBounds(40,150,120,24);
    getContentPane().add(accountIdLabel);
    accountIdLabel.setFont(plainFont);
    accountIdTextField.setBounds(40,170,420,22);
    accountIdTextField.setText("");
    getContentPane().add(accountIdTextField);
    serialKeyLabel.setText("Serial Key:");
    serialKeyLabel.setBounds(40,200,120,24);
    getContentPane().add(serialKeyLabel);
    serialKeyLabel.setFont(plainFont);
    serialKeyTextField.setBounds(40,220,420,22);
    serialKeyTextField.setText("");
    getContentPane().add(serialKeyTextField);
    titleLabel.setText("Account Information");
    titleLabel.setFont(boldFont);
    titleLabel.setBounds(20,10,120,24);
    topPanel.add(titleLabel);
    instructionsLabel.setText("Please specify your account id and the serial key, then click ok. ");
    instructionsLabel.setBounds(40,30,420,24);
    topPanel.add(instructionsLabel);
    instructionsLabel.setFont(plainFont);
	// If pic.gif is missing, the label stays empty but keeps its 53x53 slot at the right of the
	// top panel.
	URL pictureURL = AgentSetupJDialog.class.getClassLoader().getResource(
	"pic.gif");
	if (pictureURL != null) {
		pictureLabel.setIcon(new ImageIcon(pictureURL));
	}	
    pictureLabel.setBounds(447,3,53,53);
    topPanel.add(pictureLabel);
    setVisible(true);
    CancelButton.setText("Cancel");
    CancelButton.setBounds(406,10,74,24);
    OkButton.setText("Ok");
    OkButton.setBounds(312, 10, 74, 24);
    OkButton.setFont(plainFont);
    CancelButton.setFont(plainFont);
    buttonsPanel.add(CancelButton);
    buttonsPanel.add(OkButton);
    buttonsPanel.setBorder(tb);
    topPanel.setBorder(tb);
    getContentPane().add(buttonsPanel);
    getContentPane().add(topPanel);
    // One listener object of each kind serves every source, and each handler picks its action by
    // comparing the event source.
    SymWindow aSymWindow = new SymWindow(this);
    this.addWindowListener(aSymWindow);
    SymAction lSymAction = new SymAction();
    OkButton.addActionListener(lSymAction);
    CancelButton.addActionListener(lSymAction);
    SymKey aSymKey = new SymKey(this);
    OkButton.addKeyListener(aSymKey);
    CancelButton.addKeyListener(aSymKey);
    serverUrlTextField.addKeyListener(aSymKey);
    accountIdTextField.addKeyListener(aSymKey);
    serialKeyTextField.addKeyListener(aSymKey);
  }

  static public void main(String args[])
  {
    try {
      // A look-and-feel failure is printed and ignored, and the window falls back to the default
      // look.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    //create the first frame
    try
    {
      new AgentSetupJDialog();
    }
    catch (Throwable t)
    {
      System.err.println(t);
      t.printStackTrace();
      // A failed construction ends the process with status 0, unlike setup(), which only logs the
      // failure.
      System.exit(0);
    }
  }

  static public void setup()
  {
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    //create the first frame
    try
    {
      // Here a construction failure is only printed and the caller keeps running.
      new AgentSetupJDialog();
    }
    catch (Throwable t)
    {
      System.err.println(t);
      t.printStackTrace();
    }
  }

  public void addNotify()
  {
    // Record the size of the window prior to calling parents addNotify.
    Dimension d = getSize();
    super.addNotify();
    if (fComponentsAdjusted)
      return;
    // Adjust components according to the insets
    Insets insets = getInsets();
    // Grows the frame by the border sizes so the usable area stays at the requested size. For
    // example, a 22-pixel top inset turns a height of 350 into 372.
    setSize(insets.left + insets.right + d.width, insets.top + insets.bottom + d.height);
    Component components[] = getComponents();
    // Shifts each direct child right and down by the left and top insets, so absolute positions
    // are measured from inside the border.
    for (int i = 0; i < components.length; i++)
    {
      Point p = components[i].getLocation();
      p.translate(insets.left, insets.top);
      components[i].setLocation(p);
    }
    fComponentsAdjusted = true;
  }

  void runSetup()
  {

    // The text is passed as typed, with no trimming or empty check. Only the exact string "OK"
    // counts as success.
    String res = MacSysAidAgent.setAndCheckSettings(serverUrlTextField.getText(),accountIdTextField.getText(),serialKeyTextField.getText());

    if(res!=null && res.equals("OK"))
    {
      Object[] options = { "OK" };
      JOptionPane.showOptionDialog(null,
          "Account information validated. \nClick OK to continue.",
          "Information",
          JOptionPane.DEFAULT_OPTION,
          JOptionPane.INFORMATION_MESSAGE,
          null, options, options[0]);

      try
      {
        // The command's exit status is not awaited, and a launch failure is only printed before
        // the process exits anyway.
        Runtime.getRuntime().exec("/Library/StartupItems/sysaid/sysaid restart");
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }

      PerformWindowClosing();
    }
    else
    {
      Object[] options = { "OK" };
      // A null result is shown as the text "null". The window stays open, so the user can edit the
      // fields and retry.
      JOptionPane.showOptionDialog(null,
          "Invalid account information. "+res+"\nClick OK to continue.",
          "Warning",
          JOptionPane.DEFAULT_OPTION,
          JOptionPane.WARNING_MESSAGE,
          null, options, options[0]);
    }

  }

  void PerformWindowClosing()
  {
    try
    {
      // The process ends with status 0 after dispose. Status 1 is used only if dispose throws.
      this.dispose();
      System.gc();
      System.exit( 0);
    }
    catch (Exception e)
    {
      System.exit(1);
    }
  }

  class SymAction implements ActionListener
    {
      public void actionPerformed(ActionEvent event)
      {
        Object object = event.getSource();
        // Sources other than the two buttons are ignored.
        if (object == OkButton)
          runSetup();
        else {
          if (object == CancelButton)
            PerformWindowClosing();
        }
      }

    }

  static class SymWindow extends WindowAdapter
    {
      private final
      AgentSetupJDialog dialog;

      SymWindow(AgentSetupJDialog dialog)
      {
        this.dialog = dialog;
      }

      public void windowClosing(WindowEvent event)
      {
        Object object = event.getSource();
        // Only close events from the frame this listener was built with trigger a shutdown.
        if (object == dialog)
          dialog.PerformWindowClosing();
      }
    }

  static class SymKey extends KeyAdapter
    {
      private final
      AgentSetupJDialog dialog;

      SymKey(AgentSetupJDialog dialog)
      {
        this.dialog = dialog;
      }

      public void keyPressed(KeyEvent event)
      {
           char key = event.getKeyChar();
           Object object = event.getSource();

           // The key character is compared with VK constants. This works because VK_ESCAPE and
           // VK_ENTER share their numeric values, 27 and 10, with the Escape and newline
           // characters. Escape in any listened component exits, but Enter runs setup only when
           // the Ok button is the source.
           if (key == KeyEvent.VK_ESCAPE)
             dialog.PerformWindowClosing();
           else if((key==KeyEvent.VK_ENTER)&&(object==dialog.OkButton))
             dialog.runSetup();
      }

    }

}
