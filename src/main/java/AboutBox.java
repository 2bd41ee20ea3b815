/*
 * Shows a small window with a fixed label above an OK button. The constructor builds and packs the
 * layout but doesn't show the window. Pressing OK only hides it, so the same instance can be shown
 * again.
 */
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 *  This shows a minimalistic about box.
 */
public class AboutBox extends JFrame implements ActionListener {
    // Swing components
    protected JButton okButton;
    protected JLabel aboutText;
	/**
	 * Constructs the About dialog.
	 */
    public AboutBox() {
        // The 15-pixel gaps separate the label panel in the north from the button panel in the
        // south.
        getContentPane().setLayout(new BorderLayout(15, 15));

        setFont(new Font("SansSerif", Font.BOLD, 14));

        aboutText = new JLabel("About C64Palmer");
        JPanel textPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 15));
        textPanel.add(aboutText);
        getContentPane().add(textPanel, BorderLayout.NORTH);

        okButton = new JButton("OK");
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 15));
        buttonPanel.add(okButton);
        // The frame is the only listener registered, so actionPerformed doesn't need to check
        // which source fired.
        okButton.addActionListener(this);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        pack();
    }

	/**
	 * Responds to user actions.
	 */
    public void actionPerformed(ActionEvent newEvent) {
        setVisible(false);
    }
}
