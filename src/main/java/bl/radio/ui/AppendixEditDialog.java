/*
 * Edits one ChannelModel (station, a single URL, description and category) and saves it through a
 * CannelEditor, either as a new entry or as an update. The Update button runs the input checks and
 * then a stream test. Only if both pass does okPressed copy the fields into the model and call the
 * editor. Any failure shows its message in the title area and keeps the dialog open. The model is
 * the caller's own object, so its values are changed before the save is tried.
 */
package bl.radio.ui;

import bl.radio.RadioKaras;
import bl.radio.channel.CannelEditor;
import bl.radio.channel.ChannelModel;
import bl.radio.config.MessageFactory;
import bl.radio.util.UrlHelper;
import bl.radio.util.WebClientUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AppendixEditDialog extends TitleAreaDialog {

    // Button ids of this dialog's button bar
    private static final int UPDATE_ID = 1;
    /**
     * buttonPressed ignores this id, so the cancel button closes the dialog only through its own
     * listener.
     */
    private static final int CANCEL_BUTTON_ID = 2;

    private ChannelModel model;
    private Text stationText;
    private Text descriptionText;
    private Text urlText;
    private Text categoryText;
    private Button cancelButton;

    private CannelEditor editor;
    /**
     * Makes okPressed call editor.create when true and editor.update when false.
     */
    private boolean isNew;

    public AppendixEditDialog(Shell parentShell, ChannelModel model, CannelEditor editor, boolean isNew) {
        super(parentShell);
        this.model = model;
        this.editor = editor;
        this.isNew = isNew;
    }

    public ChannelModel getModel() {
        return model;
    }

    @Override
    public void create() {
        // The text fields are made during super.create, so they can only be filled from the model
        // after it; model fields that are null leave their fields empty.
        super.create();
        if (RadioKaras.osName.startsWith("mac")) {
            CocoaUtil.setCollectionBehavior(getShell());
        }
        setTitle(MessageFactory.getMessage("Appendix.Edit.Title"));
        setMessage(MessageFactory.getMessage("Appendix.Edit.SubTitle"), IMessageProvider.INFORMATION);

        Display display = Display.getDefault();
        try (InputStream imageIn = RadioKaras.class.getResourceAsStream("/icon/1364800464_songbird_64.png")) {
            final Image titleImage = new Image(display, imageIn);
            setTitleImage(titleImage);
            getShell().addDisposeListener(e -> titleImage.dispose());
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (model.getStation() != null) {
            stationText.setText(model.getStation());
        }
        if (model.getCategory() != null) {
            categoryText.setText(model.getCategory());
        }
        if (model.getDescription() != null) {
            descriptionText.setText(model.getDescription());
        }
        // Only the model's first URL is shown for editing.
        if (model.getUrls() != null && model.getUrls().size() > 0) {
            urlText.setText(model.getUrls().get(0));
        }
    }

    @Override
    protected void cancelPressed() {
        super.cancelPressed();
    }

    @Override
    protected void okPressed() {
        // Whatever URLs the model held are replaced by a one-entry list holding the typed text.
        ArrayList<String> urlList = new ArrayList<>();
        urlList.add(urlText.getText());

        model.setCategory(categoryText.getText());
        model.setDescription(descriptionText.getText());
        model.setStation(stationText.getText());
        model.setUrls(urlList);

        // If the editor throws, the message is shown and the dialog stays open, so the return code
        // is not OK and the list dialog does not reload. On success, super.okPressed sets OK_ID
        // and closes the dialog.
        try {
            if (isNew) {
                editor.create(model);
            } else {
                editor.update(model);
            }
        } catch (Exception e) {
            setErrorMessage(e.getMessage());
            return;
        }

        super.okPressed();
    }

    /**
     * Every check runs even after one fails. Each setErrorMessage replaces the one before, so the
     * message left showing is the one from the last failing check. The result is false if any
     * check failed.
     */
    private boolean isValidInput() {
        boolean result = true;
        if (urlText.getText().length() == 0) {
            setErrorMessage(MessageFactory.getFormatMessage("Appendix.Edit.Error1",
                    MessageFactory.getMessage("Appendix.Edit.Label.Url")));
            result = false;
        }

        if (stationText.getText().length() == 0) {
            setErrorMessage(MessageFactory.getFormatMessage("Appendix.Edit.Error1",
                    MessageFactory.getMessage("Appendix.Edit.Label.Station")));
            result = false;
        }
        try {
            // Only checks that the URL can be parsed
            new UrlHelper(urlText.getText());
        } catch (MalformedURLException e) {
            setErrorMessage(MessageFactory.getFormatMessage("Appendix.Edit.Error2"));
            result = false;
        }
        return result;
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // buttonPressed does not call super, so only Update is acted on here. Because of the
        // short-circuit &&, the stream test runs only after the input checks pass.
        if (buttonId == UPDATE_ID) {
            if (isValidInput() && testPlay()) {
                okPressed();
            }
        }
    }

    /**
     * Parses the URL again and asks WebClientUtil.chkStream whether it can be opened as a stream.
     * A false result and any exception both show the same URL error and return false.
     */
    private boolean testPlay() {
        try {
            UrlHelper urlHelper = new UrlHelper(urlText.getText());
            if (WebClientUtil.chkStream(urlHelper)) {
                return true;
            }
            setErrorMessage(MessageFactory.getMessage("Appendix.Edit.Error.Url"));
            return false;
        } catch (Exception e) {
            setErrorMessage(MessageFactory.getMessage("Appendix.Edit.Error.Url"));
            return false;
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, UPDATE_ID,
                MessageFactory.getMessage("Appendix.Edit.Button.Update"), false);
        cancelButton =
                createButton(parent, CANCEL_BUTTON_ID,
                        MessageFactory.getMessage("Appendix.Edit.Button.Cancel"), true);
        cancelButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                cancelPressed();
            }
        });
    }

    @Override
    protected Control createContents(Composite parent) {
        Control contents = super.createContents(parent);
        contents.getShell().setText(MessageFactory.getMessage("Appendix.Edit.Title"));
        return contents;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        // Two columns, so each label shares a row with its input.
        container.setLayout(new GridLayout(2, false));

        Label lblStation =
                new Label(container, SWT.NONE);
        lblStation.setText(MessageFactory.getMessage("Appendix.Edit.Label.Station"));

        // This width hint widens the second column to about 500 pixels, and the other
        // fill-horizontal fields take the same width.
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.widthHint = 500;
        stationText = new Text(container, SWT.BORDER);
        stationText.setLayoutData(gridData);

        Label lblUrl =
                new Label(container, SWT.NONE);
        lblUrl.setText(MessageFactory.getMessage("Appendix.Edit.Label.Url"));
        urlText = new Text(container, SWT.BORDER);
        urlText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // An empty label fills the first column so the example text lines up under the URL field.
        Label lblExample = new Label(container, SWT.NONE);
        lblExample.setText("");

        // Builds five sample addresses using http, mms and rtsp schemes, one per CRLF-ended line,
        // shown in dark grey as a hint.
        StringBuilder sb = new StringBuilder();
        sb.append("(example)\r\n");
        sb.append("http").append("://").append("203.0.113.10:8002/").append("\r\n");
        sb.append("http").append("://").append("www3.nhk.or.jp/rj/podcast/mp3/english.mp3").append("\r\n");
        sb.append("mms").append("://").append("rj-wmt1.gekimedia.net/rj64-1m").append("\r\n");
        sb.append("http").append("://").append("www.mi-j.com/test-meta/test-02.asx").append("\r\n");
        sb.append("rtsp").append("://").append("011.mediaimage.jp/test/test-01.wmv").append("\r\n");
        CLabel exampleLabel = new CLabel(container, SWT.NONE);
        exampleLabel.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY));
        exampleLabel.setText(sb.toString());

        Label lblDescription =
                new Label(container, SWT.NONE);
        lblDescription.setText(MessageFactory.getMessage("Appendix.Edit.Label.Description"));
        descriptionText = new Text(container, SWT.BORDER);
        descriptionText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Label lblCategory =
                new Label(container, SWT.NONE);
        lblCategory.setText(MessageFactory.getMessage("Appendix.Edit.Label.Category"));

        categoryText = new Text(container, SWT.BORDER);
        categoryText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        return parent;
    }
}
