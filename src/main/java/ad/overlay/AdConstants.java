/*
 * Enums shared by the ad overlay code: ad kinds, screen positions, back-key and view events,
 * playback states, trigger event codes, download states and the engine file list. Most constants
 * carry a short string code read through a getter. EngineFile also carries a size and offers
 * lookups by file name.
 */
package ad.overlay;

/**
 * Ad Overlay Constant Values
 *
 */
public final class AdConstants {
	/**
	 * Several constants share one type string, so getType returns FULL for INTERSTITIAL, INTRO,
	 * HOME_SECTION, LOADING and INTERSTITIAL_OLD alike and cannot tell them apart.
	 */
	public enum AdType {
		ICON("ICON"),
		BANNER("BANNER"),
		INTERSTITIAL("FULL"),
		INTRO("FULL"),
		HOME_SECTION("FULL"),
		VIRTUAL("VIRTUAL"),
		LOADING("FULL"),
        INTERSTITIAL_OLD("FULL");
		@SuppressWarnings("unused")
		private AdType(String type) {
			this.type = type;
		}

		private String type;

		public final String getType() {
			return type;
		}
	}

	// Gravity
	public enum Side {
		LEFT, RIGHT
	}

	public enum BackPolicy {
		ALL, CLOSE_ONLY, CLOSE_EXCEPT, DISABLE
	}

	public enum AdPosition {
		/**
		 * DEFAULT and BOTTOM_RIGHT both return BR, so a code does not map back to a single
		 * constant.
		 */
		DEFAULT("BR"), TOP_LEFT("TL"), TOP_CENTER("TC"), TOP_RIGHT("TR"), MIDDLE_LEFT(
				"ML"), MIDDLE_CENTER("MC"), MIDDLE_RIGHT("MR"), BOTTOM_LEFT(
				"BL"), BOTTOM_CENTER("BC"), BOTTOM_RIGHT("BR");

		@SuppressWarnings("unused")
		private AdPosition(String code) {
			this.code = code;
		}

		private String code = "";

		public final String getCode() {
			return code;
		}
	}

	// VIEW EVENT
	public enum ViewEvent {
		CLICKED, CLOSED, CLEARED, FORCED_CLOSE
	}

	/**
	 *
	 * Playback State: started, finished, terminated
	 *
	 */
	public enum PlaybackState {
		STARTED, FINISHED, TERMINATED
	}

	/**
	 *
	 * TriggerListener Callback Event Code
	 *
	 */
	public enum EventCode {
		/**
		 * Codes repeat across groups: LOADING_REQUEST, ERROR_DLL_1 and GYRO_START all use 1. A
		 * code only has meaning together with its constant.
		 */
		LOADING_REQUEST("1"), LOADING_COMPLETE("2"), PLAY_REQUEST("3"), PLAY_COMPLETE(
				"4"), REPLAY("5"), FORCE_CLOSE_NO_ENGINE("6"), FORCE_CLOSE_CONTENTS_ERROR(
				"7"), CONTENTS_CLOSE("8"), FORCE_CLOSE_ENGINE_ERROR("9"), CONTENTS_EXPAND_START(
				"10"), CONTENTS_EXPAND_COMPLETE("11"), CONTENTS_ACTION(""), CLOSE_BUTTON(
				"0"), ERROR_DLL_1("1"), ERROR_DLL_2("2"), ERROR_DLL_3("3"), ERROR_DLL_4(
				"4"), ERROR_DLL_9("9"), ERROR_UNSUPPORTED_OPENGL("20"),

		GYRO_START("1"), GYRO_STOP("2"), MIC_START("3"), MIC_STOP("4"), GYRO_ERROR(
				"5"), MIC_ERROR("6"), VR_START("7"), VR_STOP("8"), VR_ERROR("9");

		@SuppressWarnings("unused")
		private EventCode(String code) {
			this.code = code;
		}

		/**
		 * Nothing assigns number, so getNumber always returns 0.
		 */
		private int number = 0;
		private String code = "";

		public final int getNumber() {
			return number;
		}

		public final String getCode() {
			return code;
		}

		/**
		 * Each enum constant is one shared instance, so setCode changes the code every caller sees
		 * for the rest of the process.
		 */
		public final void setCode(String code) {
			this.code = code;
		}
	}

	/**
	 *
	 * ADRRA Engine File Download State
	 *
	 */
	public enum DownloadState {
		SUCCESS, ERROR, EXIST_FILE, DOWNLOADING
	}

	// ADRRA Engine Files
	public enum EngineFile {
		SO_32("libtridadrra1127.so", 3105660), SO_64(
		"libtridadrra1127_64.so", 5776040), LUA_COMMON(
		"_TriDCommon.lua", 357013), LUA_DYNAMIC(
		"_TriDDynamicData.lua", 2201), LUA_STARTUP("_TriDStartup.lua", 555), LUA_JSON(
		"json.lua", 18296);

		private final String fileName;
		private final long fileSize;

		@SuppressWarnings("unused")
		private EngineFile(String fileName, long fileSize) {
			this.fileName = fileName;
			this.fileSize = fileSize;
		}

		public final String getFileName() {
			return fileName;
		}

		public final long getFileSize() {
			return fileSize;
		}

		/**
		 * Exact, case-sensitive match against the listed names; a null argument matches nothing
		 * and gives false.
		 */
		public static boolean hasFile(String fileName) {
			boolean equality = false;
			EngineFile[] files = EngineFile.values();
			for (EngineFile e : files) {
				if (e.getFileName().equals(fileName)) {
					equality = true;
					break;
				}
			}
			return equality;
		}

		/**
		 * Returns 0 for a name not in the list. The loop has no break, but the listed names are
		 * distinct, so at most one constant matches.
		 */
		public static long fileSizeOf(String fileName) {
			long fileSize = 0;
			EngineFile[] files = EngineFile.values();
			for (EngineFile e : files) {
				if (e.getFileName().equals(fileName)) {
					fileSize = e.getFileSize();
				}
			}
			return fileSize;
		}
	}
}
