/*
 * Checks the Appendix channel editor and its edit dialog against a temporary folder, reading back
 * through ChannelFactory as the player does. press fills the private station and URL fields of a
 * created but unopened dialog by reflection and presses button 1, the save button, so each case
 * can inspect the message, the shell and the saved files.
 */
package bl.radio.ui;

import static org.junit.Assert.*;

import bl.radio.IcyServer;
import bl.radio.channel.CannelEditor;
import bl.radio.channel.ChannelFactory;
import bl.radio.channel.ChannelModel;
import bl.radio.config.MessageFactory;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppendixTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private List<ChannelModel> appendix() throws Exception {
		// The channels the player would load for the appendix key from the temporary folder.
		return ChannelFactory.getChannels(tmp.getRoot().getPath(), "Appendix", "appendix");
	}

	@Test
	public void editorRoundTripIsWhatThePlayerReads() throws Exception {
		CannelEditor editor = new CannelEditor(new File(tmp.getRoot(), "appendix").getPath());
		ChannelModel model = new ChannelModel("Appendix");
		model.setStation("Café Jazz");
		model.setDescription("desc");
		model.setCategory("jazz");
		model.setUrls(Arrays.asList("http://a/1", "http://b/2"));
		editor.create(model);
		ChannelModel read = appendix().get(0);
		// Every field written by create, the non-ASCII station included, must read back unchanged,
		// with the same raw name and appendix as the radio key.
		assertEquals(Arrays.asList("Café Jazz", "desc", "jazz", model.getUrls(), model.getRawName(), "appendix"),
				Arrays.asList(read.getStation(), read.getDescription(), read.getCategory(), read.getUrls(),
						read.getRawName(), read.getRadioKey()));
		read.setStation("Blues");
		// update rewrites the same entry rather than adding one, and delete removes it.
		editor.update(read);
		assertEquals(1, appendix().size());
		assertEquals("Blues", appendix().get(0).getStation());
		editor.delete(read);
		assertTrue(appendix().isEmpty());
	}

	private AppendixEditDialog press(String station, String url) throws Exception {
		AppendixEditDialog dialog = new AppendixEditDialog(new Shell(), new ChannelModel("Appendix"),
				new CannelEditor(new File(tmp.getRoot(), "appendix").getPath()), true);
		// create builds the widgets without opening the window, so the fields exist for
		// reflection.
		dialog.create();
		for (String[] f : new String[][] { { "stationText", station }, { "urlText", url } }) {
			Field field = AppendixEditDialog.class.getDeclaredField(f[0]);
			field.setAccessible(true);
			((Text) field.get(dialog)).setText(f[1]);
		}
		// 1 is the id of the save button, as saveButtonIsInsideTheOpenedDialog confirms.
		dialog.buttonPressed(1);
		return dialog;
	}

	@Test
	public void badInputKeepsTheDialogOpenWithItsMessage() throws Exception {
		try (IcyServer ok = new IcyServer("HTTP/1.0 200 OK", false);
				IcyServer missing = new IcyServer("HTTP/1.0 404 Not Found", false)) {
			String unreadable = MessageFactory.getMessage("Appendix.Edit.Error2");
			// Each row holds station, URL and expected error: an empty or unparsable URL gets
			// Error2, an empty station gets Error1 naming the station label, and a 404 stream gets
			// Error.Url.
			String[][] cases = { { "S", "", unreadable },
					{ "", ok.url("/"), MessageFactory.getFormatMessage("Appendix.Edit.Error1",
							MessageFactory.getMessage("Appendix.Edit.Label.Station")) },
					{ "S", "not a url", unreadable },
					{ "S", missing.url("/"), MessageFactory.getMessage("Appendix.Edit.Error.Url") } };
			for (String[] c : cases) {
				AppendixEditDialog dialog = press(c[0], c[1]);
				assertEquals(c[2], dialog.getErrorMessage());
				// A rejected save leaves the shell open and writes nothing; disposing the parent
				// shell closes it before the next case.
				assertFalse(dialog.getShell().isDisposed());
				assertTrue(appendix().isEmpty());
				dialog.getShell().getParent().dispose();
			}
		}
	}

	@Test
	public void streamUrlIsSaved() throws Exception {
		try (IcyServer ok = new IcyServer("HTTP/1.0 200 OK", false)) {
			AppendixEditDialog dialog = press("S", ok.url("/live"));
			// A good save returns OK, closes the shell and stores the URL as typed.
			assertEquals(Window.OK, dialog.getReturnCode());
			assertNull(dialog.getShell());
			assertEquals(ok.url("/live"), appendix().get(0).getUrls().get(0));
		}
	}

	@Test
	public void saveButtonIsInsideTheOpenedDialog() throws Exception {
		AppendixEditDialog dialog = new AppendixEditDialog(new Shell(), new ChannelModel("Appendix"),
				new CannelEditor(new File(tmp.getRoot(), "appendix").getPath()), true);
		dialog.setBlockOnOpen(false);
		dialog.open();
		// getButton is protected, so it is reached by reflection.
		Method getButton = Dialog.class.getDeclaredMethod("getButton", int.class);
		getButton.setAccessible(true);
		Button save = (Button) getButton.invoke(dialog, 1);
		Shell shell = dialog.getShell();
		Rectangle bounds = shell.getDisplay().map(save.getParent(), shell, save.getBounds());
		// The button's bounds, mapped to the shell, must lie wholly inside the client area, so
		// adding them to it must leave it unchanged.
		assertTrue(bounds + " in " + shell.getClientArea(), shell.getClientArea().union(bounds).equals(shell.getClientArea()));
		shell.getParent().dispose();
	}
}
