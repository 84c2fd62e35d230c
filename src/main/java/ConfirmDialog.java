/*
 * Shows a modal prompt that splits its message on newlines into one label per line, above a panel
 * with a cancel button and a yes button whose captions come from CabriJava.messages. Cancel hides
 * the dialog and resets the owner's mode and buttonHover to 0. Yes asks CabriJava.appletContext to
 * show owner.figureUrl, and it resets the same fields only when that call does not throw. Closing
 * the window hides and disposes the dialog without touching the owner.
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

/**
 * Prompt Dialog
 */
public class ConfirmDialog extends Dialog implements ActionListener
{

    Button yesButton;

    Button cancelButton;

    CabriJava owner;

    public ConfirmDialog(Frame frame, String message, int lines, CabriJava applet)
    {
        // The dialog is modal, so a caller's setVisible(true) blocks until the dialog is hidden.
        super(frame, true);
        owner = applet;
        setBackground(new Color(204, 204, 255));
        // There is one grid row per line of message plus one for the buttons, so lines should equal the
        // number of lines.
        setLayout(new GridLayout(lines + 1, 0));
        // Consecutive newlines yield no token, so blank message lines add no label.
        for(StringTokenizer stringtokenizer = new StringTokenizer(message, "\n"); stringtokenizer.hasMoreTokens(); add(new Label(stringtokenizer.nextToken()))) ;
        Container container = new Panel();
        container.add(cancelButton = new Button(CabriJava.messages.getString("cancel")));
        cancelButton.addActionListener(this);
        container.add(yesButton = new Button(CabriJava.messages.getString("yes")));
        yesButton.addActionListener(this);
        add(container);
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent windowevent)
            {
                setVisible(false);
                dispose();
            }
        });
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        // Any source other than cancelButton is handled as the yes button.
        if(actionevent.getSource() == cancelButton)
        {
            setVisible(false);
            owner.mode = 0;
            owner.buttonHover = 0;
        } else
        {
            try
            {
                CabriJava.appletContext.showDocument(owner.figureUrl);
                owner.mode = 0;
                owner.buttonHover = 0;
            }
            catch(Exception exception)
            {
                System.err.println(new StringBuffer().append("Malformed figure URL: ").append(owner.figureUrl).toString());
                // On failure this return skips dispose, so the dialog stays open and the owner's
                // mode and buttonHover keep their values.
                return;
            }
        }
        dispose();
    }
}
