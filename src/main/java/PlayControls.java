/*
 * Builds the applet's control panel and passes its Play and Stop buttons to the client. With
 * controls null or "hidden", no widgets are made and only the URL is kept. The setters then do
 * nothing and getText returns that URL. Otherwise the URL sits in an editable field that is read
 * when play starts.
 */
import java.awt.Button;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PlayControls extends Panel implements ActionListener {

    SurveyorAudioClient client;
    TextField urlField;
    TextField statusField;
    TextField dataField;
    String url;

    public PlayControls(SurveyorAudioClient client, String url, String controls) {
        this.client = client;

        Container headline = null;
        Container type = null;
        Container status = null;

        if (controls == null || controls.compareTo("hidden") == 0) {
            this.url = url;
            return;
        }

        // Three rows: the title labels, the URL field with Play and Stop, then the status and data
        // fields.
        setLayout(new GridLayout(3, 1));

        headline = new Panel();
        add(headline);
        headline.add(new Label("Surveyor Corporation"));
        headline.add(new Label("WebCam32 Java Audio Client Version 1.2"));

        type = new Panel();
        add(type);
        urlField = new TextField(url, 40);
        type.add(urlField);
        Button play = new Button("Play");
        play.addActionListener(this);
        type.add(play);

        Button stop = new Button("Stop");
        stop.addActionListener(this);
        type.add(stop);

        status = new Panel();
        add(status);
        statusField = new TextField("initializing", 40);
        statusField.setEditable(false);
        status.add(statusField);
        dataField = new TextField("", 10);
        dataField.setEditable(false);
        status.add(dataField);
    }

    public void setStatus(String str) {
        // The null check covers hidden mode, where no fields exist.
        if (statusField != null)
            statusField.setText(str);
    }

    public void setData(String str) {
        if (dataField != null)
            dataField.setText(str);
    }

    public String getText() {
        // url is set only in hidden mode, so in visible mode an edited field is used on the next
        // Play.
        if (url != null) return url;
        return urlField.getText();
    }

    public void actionPerformed(ActionEvent event){
        // A Button's action command defaults to its label, so the labels set above are what is
        // matched here.
        String label = event.getActionCommand();

        if (label.equals("Play")) {
            client.audioPlay();
        }

        if (label.equals("Stop")) {
            client.audioStop();
        }

    }
}
