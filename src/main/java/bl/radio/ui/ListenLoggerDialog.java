/*
 * Shows the listen log as a table that refreshes itself while the dialog is open. setListData
 * rereads a tab-separated UTF-8 log file under dbPath through getLoglist and setChannelModel, and
 * lists the entries with the file's last line first. A background thread posts that refresh to the
 * UI thread about every ten seconds. cancelPressed clears doLoop and waits for the thread to end
 * before the dialog closes. Double-clicking a row runs a YouTube query on that row's description.
 */
package bl.radio.ui;

import bl.radio.RadioKaras;
import bl.radio.channel.ChannelModel;
import bl.radio.channel.Top5Factory;
import bl.radio.config.MessageFactory;
import bl.radio.util.WebClientUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.GestureEvent;
import org.eclipse.swt.events.GestureListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class ListenLoggerDialog extends TitleAreaDialog {

	/**
	 * The cap is checked after each row is added, so a long log fills 51 rows before the loop
	 * breaks, and then the blank row is appended.
	 */
	private static final int MAX_GRID_ROWS = 50;

	private Table table;
	private String dbPath;

	private Thread thread;
	/**
	 * Volatile because cancelPressed writes it on the UI thread while the refresh thread reads it.
	 */
	private volatile boolean doLoop;

	public ListenLoggerDialog(Shell parentShell, String dbPath) {
		super(parentShell);
		this.dbPath = dbPath;
	}

	@Override
	public void create() {
		super.create();

		this.setTitle(MessageFactory.getMessage("Listen.Logger.Title"));
		this.setMessage(MessageFactory
				.getMessage("Listen.Logger.Info"), IMessageProvider.INFORMATION);

		Display display = Display.getDefault();
		// SWT images hold native resources, so the title image is disposed together with the
		// shell.
		try (InputStream is = RadioKaras.class.getResourceAsStream("/icon/1364800464_songbird_64.png")) {
			final Image titleImage = new Image(display, is);
			this.setTitleImage(titleImage);
			this.getShell().addDisposeListener(e -> titleImage.dispose());
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (RadioKaras.osName.startsWith("mac")) {
			CocoaUtil.setCollectionBehavior(this.getShell());
		}
	}

	@Override
	protected void cancelPressed() {
		doLoop = false;
		// This polls every 50 ms instead of joining, and it swallows interrupts, so it only
		// returns once the refresh thread has ended. thread is assigned in createDialogArea, so
		// that method must have run first.
		while(thread.isAlive()){
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
		super.cancelPressed();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Its selection listener calls cancelPressed, so the refresh thread is stopped before the
		// dialog closes.
		Button close = createButton(parent, IDialogConstants.OK_ID, MessageFactory.getMessage("Appendix.List.Button.Close"), true);
		close.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				cancelPressed();
			}

		});
	}

	@Override
	protected Control createContents(final Composite parent) {
		final Control contents =  super.createContents(parent);
		contents.getShell().setText(MessageFactory.getMessage("Listen.Logger.Title"));
		return contents;
	}


	protected Control createDialogArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, true);
		composite.setLayout(layout);

		TableViewer tableViewer = new TableViewer(composite, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);

		table = tableViewer.getTable();
		table.setTouchEnabled(false);
		table.addGestureListener(new GestureListener() {

			@Override
			public void gesture(GestureEvent e) {
				table.setTopIndex(table.getTopIndex());
			}
		});

		GridData gridData = new GridData();
		gridData.horizontalSpan = 2;
		gridData.verticalSpan = 5;
		// The column widths below add up to 875 (155+220+120+200+180), which is wider than this
		// 800 hint, so the table can scroll horizontally.
		gridData.heightHint = 350;
		gridData.widthHint = 800;
		table.setLayoutData(gridData);

		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		String[] titles = {
				MessageFactory.getMessage("Listen.Logger.Col1"),
				MessageFactory.getMessage("Listen.Logger.Col2"),
				MessageFactory.getMessage("Listen.Logger.Col3"),
				MessageFactory.getMessage("Listen.Logger.Col4"),
				MessageFactory.getMessage("Listen.Logger.Col5")
				};
		// Each width pairs with the title at the same index, and the loop runs over titles.length,
		// so both arrays must stay the same length.
		int[] titlesWidth = new int[]{
				155,
				220,
				120,
				200,
				180
		};

		for (int i = 0; i < titles.length; i++) {
			TableColumn column = new TableColumn (table, SWT.LEFT);
			column.setText(titles [i]);
			column.setWidth(titlesWidth[i]);
		}

		// リスト表示
		setListData();

		tableViewer.addDoubleClickListener(new IDoubleClickListener() {

			@Override
			public void doubleClick(DoubleClickEvent event) {
				IStructuredSelection structuredSelection = (IStructuredSelection)event.getSelection();
				Object selObj = structuredSelection.getFirstElement();
				if (selObj != null) {
					// Rows get their ChannelModel through setData in setListData, so any non-null
					// selected element is one.
					ChannelModel ch = (ChannelModel)selObj;
					// youtube検索.
					callYoutube(ch);
				}
			}
		});

		// Widgets may only be touched on the UI thread, so each rebuild goes through asyncExec,
		// which never waits for that thread while cancelPressed waits for this one. The wait of
		// 100 × 100 ms is about 10 s, and doLoop is checked before every step, so a stop takes
		// effect within one 100 ms sleep.
		thread = new Thread() {
			@Override
			public void run() {
				doLoop = true;
				while (doLoop) {
					if (table.isDisposed()) {
						return;
					}
					Display.getDefault().asyncExec(new Runnable() {

						@Override
						public void run() {
							setListData();
						}

					});
					for(int i=0;i<100;i++) {
						if (doLoop) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
							}
						}
					}
				}
			}
		};
		thread.start();

		return parent;
	}

	private void setListData() {

		try {
			if (table.isDisposed()) {
				return;
			}

			// The scroll position is saved before removeAll and restored at the end, so each
			// refresh leaves the view where the user left it.
			int topIndex = table.getTopIndex();

			table.removeAll();

			// The whole file is reread on every refresh. A missing file gives an empty list, and
			// then only the blank row is shown.
			List<ChannelModel> loglist = getLoglist(new File(dbPath, Top5Factory.LISTEN_LOG));
			for (ChannelModel ch : loglist) {
				if (table.isDisposed()) {
					return;
				}
				TableItem item = new TableItem(table, SWT.NONE);
				item.setText(0, ch.getListenTime());
				item.setText(1, ch.getDescription());
				item.setText(2, ch.getRadio());
				item.setText(3, ch.getStation());
				// The category cell stays empty when it matches the station. Station comes from a
				// split field, so it is never null here.
				if (!ch.getStation().equals(ch.getCategory())) {
					item.setText(4, ch.getCategory());
				}
				item.setData(ch);
				if (table.getItemCount() > MAX_GRID_ROWS) {
					break;
				}
			}
			if (table.isDisposed()) {
				return;
			}
			// The trailing blank row carries null data, so the double-click handler's null check
			// ignores it.
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(0, "");
			item.setText(1, "");
			item.setText(2, "");
			item.setText(3, "");
			item.setText(4, "");
			item.setData(null);

			table.setTopIndex(topIndex);
		} catch (Exception e) {
			// Any failure, such as a read error, shows up in the dialog's title area instead of
			// escaping the asyncExec runnable.
			setErrorMessage(e.getMessage());
		}

	}

	/**
	 * The query runs only when there is a description, and any exception becomes the dialog's
	 * error message.
	 */
	private void callYoutube(ChannelModel channelModel) {
		try {
			if (channelModel.getDescription() != null) {
				// youtube検索起動.
				WebClientUtil.queryYouTube(channelModel.getDescription());
			}
		} catch (Exception e) {
			setErrorMessage(e.getMessage());
		}
	}

	/**
	 * Lines are kept in file order and then reversed, so the last line read comes first.
	 */
	public List<ChannelModel> getLoglist(File file) throws Exception {
		List<ChannelModel> list = new ArrayList<ChannelModel>();
		if (file.exists()) {
			try (InputStream fis = new FileInputStream(file);
					InputStreamReader ir = new InputStreamReader(fis, "UTF-8");
					BufferedReader br = new BufferedReader(ir)) {
				String line;
				while ((line = br.readLine()) != null) {
					if (line != null) {
						// The -1 limit keeps trailing empty fields, so a line like a\tb followed
						// by five tabs splits into 7 fields and is accepted.
						String[] data = line.split("\t", -1);
						// A blank or short line has fewer than the seven fields read.
						if (data.length >= 7) {
							setChannelModel(data, list);
						}
					}
				}
			}
		}
		Collections.reverse(list);
		return list;
	}

	/**
	 * Field order: 0 listen time, 1 description, 2 radio key, 3 constructor argument, 4 station, 5
	 * category, 6 URL. getLoglist keeps trailing empty fields and passes only lines with all 7.
	 */
	private void setChannelModel(String[] args, List<ChannelModel> list) {
		// Indices follow the field order in the Javadoc above. Only the single URL in field 6 is
		// stored as the model's URL list.
		ChannelModel channelModel = new ChannelModel(args[3]);
		channelModel.setListenTime(args[0]);
		channelModel.setDescription(args[1]);
		channelModel.setRadioKey(args[2]);
		channelModel.setStation(args[4]);
		channelModel.setCategory(args[5]);
		List<String> urls = new ArrayList<String>();
		urls.add(args[6]);
		channelModel.setUrls(urls);

		list.add(channelModel);
	}

}
