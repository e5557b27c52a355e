/*
 * Shows the appendix channels held by a CannelEditor in a single-selection list and lets the user
 * add, edit or delete them. setListData fills the list and appendixMemory together, so a list
 * index picks the matching ChannelModel. buttonPressed reads that selection, opens
 * AppendixEditDialog for new or edit, asks before deleting, and reloads the list after each change
 * that succeeds. All visible texts come from MessageFactory keys.
 */
package bl.radio.ui;

import bl.radio.RadioKaras;
import bl.radio.channel.CannelEditor;
import bl.radio.channel.ChannelModel;
import bl.radio.config.MessageFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.GestureEvent;
import org.eclipse.swt.events.GestureListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Lists the appendix channels from the editor's folder and lets the user add, edit or delete
 * them.
 */
public class AppendixDialog extends TitleAreaDialog {

    // Button ids of this dialog's button bar
    private static final int NEW_ID = 0;
    private static final int EDIT_ID = 1;
    private static final int DELETE_ID = 2;
    /**
     * Close is the default button; it closes the dialog through its own listener, not through
     * buttonPressed.
     */
    private static final int CLOSE_ID = 3;

    private org.eclipse.swt.widgets.List channelList;
    /**
     * Holds the models in the same order as the entries in channelList and is replaced on each
     * reload.
     */
    private List<ChannelModel> appendixMemory;
    private CannelEditor editor;

    public AppendixDialog(Shell parentShell, String appendixPath) {
        super(parentShell);
        editor = new CannelEditor(appendixPath);
    }

    @Override
    public void create() {
        // super.create builds the widgets through createContents, so the title and message can
        // only be set afterwards.
        super.create();
        setTitle(MessageFactory.getMessage("Appendix.List.Title"));
        setMessage(MessageFactory.getMessage("Appendix.List.SubTitle"), IMessageProvider.INFORMATION);
        Display display = Display.getDefault();
        // The title image is freed with the shell through the dispose listener; an IOException
        // from closing the stream is only printed.
        try (InputStream imageIn = RadioKaras.class.getResourceAsStream("/icon/1364800464_songbird_64.png")) {
            final Image titleImage = new Image(display, imageIn);
            setTitleImage(titleImage);
            getShell().addDisposeListener(e -> titleImage.dispose());
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (RadioKaras.osName.startsWith("mac")) {
            CocoaUtil.setCollectionBehavior(getShell());
        }
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // Close needs no work here; the cancel listener closes the dialog.
        if (buttonId == CLOSE_ID) {
            return;
        }
        ChannelModel selectedModel = null;
        if (buttonId == NEW_ID) {
            // A fresh model is passed with isNew true, so the edit dialog creates an entry instead
            // of updating one. The list reloads only when that dialog returns OK_ID, which it does
            // after a successful save.
            selectedModel = new ChannelModel("Appendix");
            AppendixEditDialog appendixEditDialog = new AppendixEditDialog(getShell(), selectedModel, editor, true);
            appendixEditDialog.create();
            int rc = appendixEditDialog.open();
            if (rc == IDialogConstants.OK_ID) {
                setListData();
            }
        } else if (buttonId == EDIT_ID) {
            int idx = channelList.getSelectionIndex();
            // With no selection getSelectionIndex gives -1; the error is shown in the title area
            // and nothing opens.
            if (idx < 0) {
                setErrorMessage(MessageFactory.getMessage("Appendix.List.Error1"));
                return;
            }
            // This model from appendixMemory is the one the edit dialog changes in place.
            selectedModel = appendixMemory.get(idx);
            AppendixEditDialog appendixEditDialog = new AppendixEditDialog(getShell(), selectedModel, editor, false);
            appendixEditDialog.create();
            int rc = appendixEditDialog.open();
            if (rc == IDialogConstants.OK_ID) {
                setListData();
            }
        } else if (buttonId == DELETE_ID) {
            int idx = channelList.getSelectionIndex();
            if (idx < 0) {
                setErrorMessage(MessageFactory.getMessage("Appendix.List.Error1"));
                return;
            }
            // Nothing is deleted unless the user confirms.
            boolean doDelete = MessageDialog.openConfirm(getShell(),
                    "RadioKaras",
                    MessageFactory.getMessage("Appendix.List.Delete"));
            if (!doDelete) {
                return;
            }
            selectedModel = appendixMemory.get(idx);
            editor.delete(selectedModel);
            setListData();
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, NEW_ID,
                MessageFactory.getMessage("Appendix.List.Button.New"), false);
        createButton(parent, EDIT_ID,
                MessageFactory.getMessage("Appendix.List.Button.Edit"), false);
        createButton(parent, DELETE_ID,
                MessageFactory.getMessage("Appendix.List.Button.Delete"), false);
        Button cancelButton =
                createButton(parent, CLOSE_ID,
                        MessageFactory.getMessage("Appendix.List.Button.Close"), true);
        // createButton already sends presses to buttonPressed, which returns at once for CLOSE_ID,
        // so this listener is what closes the dialog.
        cancelButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                cancelPressed();
            }
        });
    }

    @Override
    protected Control createContents(Composite parent) {
        Control contents = super.createContents(parent);
        contents.getShell().setText(MessageFactory.getMessage("Appendix.List.Title"));
        return contents;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new FillLayout(SWT.VERTICAL));

        channelList = new org.eclipse.swt.widgets.List(container,
                SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL);
        channelList.setTouchEnabled(false);

        // Each gesture event sets the top index to its current value, keeping the scroll position
        // where it is.
        channelList.addGestureListener(new GestureListener() {
            @Override
            public void gesture(GestureEvent e) {
                channelList.setTopIndex(channelList.getTopIndex());
            }
        });

        setListData();
        channelList.setEnabled(true);

        // The hints ask for a list area of about 600 by 200 pixels.
        GridData gridData = new GridData(GridData.GRAB_HORIZONTAL | GridData.VERTICAL_ALIGN_FILL);
        gridData.widthHint = 600;
        gridData.heightHint = 200;
        container.setLayoutData(gridData);
        return parent;
    }

    /**
     * Reloads both the model list and the shown station names from the editor. If getList throws,
     * neither has changed yet, and the message appears in the title area.
     */
    private void setListData() {
        try {
            appendixMemory = editor.getList();
            channelList.removeAll();
            for (ChannelModel model : appendixMemory) {
                channelList.add(model.getStation());
            }
        } catch (Exception e) {
            setErrorMessage(e.getMessage());
        }
    }
}
