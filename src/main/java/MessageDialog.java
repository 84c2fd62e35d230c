/*
 * Shows a modal dialog with the message split into one label per line, above an OK button;
 * pressing OK or closing the window hides and disposes it.
 */
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;

public class MessageDialog extends Dialog implements ActionListener {

	Button okButton;
	
	public MessageDialog(Frame parent, String message, int lines) {

		super(parent, true);
		
		setBackground(new Color(204, 255, 204));
		
		// With the rows fixed at lines + 1, GridLayout adds columns when the message holds more
		// lines than that.
		setLayout(new GridLayout(lines + 1, 0));
		
		// Blank lines vanish, because StringTokenizer merges consecutive newlines into one
		// delimiter.
		StringTokenizer lt = new StringTokenizer(message, "\n");
		
		while (lt.hasMoreTokens()) {
			add(new Label(lt.nextToken()));
	    }

	    Container buttonPanel = new Panel();
	    okButton = new Button("OK");
	    okButton.addActionListener(this);
	    buttonPanel.add(okButton);
	    add(buttonPanel);

        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
            	setVisible(false);
                dispose();
            }
        });
	}

	/**
	 * Only okButton has this listener registered.
	 */
	public void actionPerformed(ActionEvent e) {

		if (e.getSource() == okButton) {
		    setVisible(false);
		}
	
		dispose();

	}
}
