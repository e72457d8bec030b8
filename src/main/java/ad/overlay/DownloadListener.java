package ad.overlay;

/**
 * ADRRA engine download progress callback method
 * 
 */
public interface DownloadListener {
	/**
	 * ADRRA Engine files download status
	 * <br><br>
	 * @param downloadState - DownloadState enum
	 */
	public void onDownload(AdConstants.DownloadState downloadState);
}
