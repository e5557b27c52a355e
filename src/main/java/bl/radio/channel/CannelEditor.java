package bl.radio.channel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;

/**
 * Appendix チャンネル (path 直下の *.db) の一覧、登録、更新、削除を行います。<br>
 * ファイルは ChannelFactory が読む形式 (局、説明、カテゴリ、URL を1行ずつ) で書きます。
 */
public class CannelEditor {

	/** Appendix フォルダ */
	private final File path;

	public CannelEditor(String path) {
		this.path = new File(path);
	}

	/**
	 * Appendix チャンネルの一覧を返します。
	 * @return List<ChannelModel>
	 * @throws Exception
	 */
	public List<ChannelModel> getList() throws Exception {
		return ChannelFactory.getChannels(path.getParent(), "Appendix", path.getName());
	}

	/**
	 * チャンネルを新しいファイルに登録します。
	 * @param model チャンネル
	 * @throws Exception
	 */
	public void create(ChannelModel model) throws Exception {
		path.mkdirs();
		File file = File.createTempFile("appendix", ".db", path);
		model.setRawName(file.getName());
		write(file, model);
	}

	/**
	 * チャンネルのファイル (rawName) を書き換えます。
	 * @param model チャンネル
	 * @throws Exception
	 */
	public void update(ChannelModel model) throws Exception {
		write(new File(path, model.getRawName()), model);
	}

	/**
	 * チャンネルのファイル (rawName) を削除します。
	 * @param model チャンネル
	 */
	public void delete(ChannelModel model) {
		new File(path, model.getRawName()).delete();
	}

	private void write(File file, ChannelModel model) throws Exception {
		try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))) {
			pw.println(model.getStation());
			pw.println(model.getDescription());
			pw.println(model.getCategory());
			for (String url : model.getUrls()) {
				pw.println(url);
			}
		}
	}
}
