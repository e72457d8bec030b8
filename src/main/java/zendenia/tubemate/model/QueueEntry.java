/*
 * Playback queue entry built either from a local DownloadItem (KIND_FILE) or from a remote
 * VideoInfo plus a chosen format code (KIND_REMOTE). Each constructor fills the shared title,
 * folder and fileName fields in its own way and sets key through DownloadManager.
 */
package zendenia.tubemate.model;

import zendenia.tubemate.download.DownloadManager;

public class QueueEntry
{
	public static int KIND_FILE = 0;
	public static int KIND_REMOTE = 1;

	private String key;

	public DownloadItem file;

	public VideoInfo info;
	public String audioLabel;

	public int kind, order, formatCode, infoType;
	public String videoId, title, folder, fileName;

	public QueueEntry(DownloadItem file)
	{
		super();

		this.file = file;
		this.kind = QueueEntry.KIND_FILE;

		// For files the title is the full path.
		title = file.getFullPath();
		folder = file.folder;
		fileName = file.fileName;

		this.key = DownloadManager.buildStreamUrl(file);
	}

	public QueueEntry(VideoInfo info, int formatCode)
	{
		super();

		this.info = info;
		this.infoType = info.type;
		this.videoId = info.id;
		this.fileName = info.channel;
		// For remote entries fileName holds the info's channel, and folder below repeats the key.
		this.formatCode = formatCode;
		kind = QueueEntry.KIND_REMOTE;

		key = DownloadManager.buildDownloadUrl(info);
		folder = key;

		// If formatCode is not in info, title and audioLabel stay null.
		StreamFormat format = info.getFormat(formatCode);

		if (format != null)
		{
			title = format.url;

			final int[] formatRow = DownloadManager.findFormatRow(formatCode);
			// formatRow[4] is read as the audio format id. When it is positive, its url becomes
			// audioLabel, falling back to audioItag.
			int audioFormatId = formatRow[4];

			if (audioFormatId > 0)
			{
				format = info.getFormat(audioFormatId);
				if (format == null) format = info.getFormat(DownloadManager.audioItag);
				if (format != null) audioLabel = format.url;
			}
		}
	}

	public String getKey()
	{
		return this.key;
	}

	@Override
	public boolean equals(Object o)
	{
		// Entries match when both wrap an equal DownloadItem or an equal VideoInfo; kind is not
		// compared.
		return (o instanceof QueueEntry) && ((file != null && (file.equals(((QueueEntry) o).file))
		                                      || (info != null && info.equals(((QueueEntry) o).info))));
	}
}
