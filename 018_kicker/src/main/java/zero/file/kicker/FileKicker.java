/*
 * Polls one file or directory, named by the event context, on each timer tick and sends JSON kicks
 * through Kicker when its modification time differs from the one remembered on the previous tick.
 * Remembered times live in a map kept in GlobalContext under LAST_MODIFIED and keyed by the
 * watched path, so they persist between calls. onTimer decides whether anything changed and builds
 * one or more payloads with kickDataForFile or kickDataForDirectory. It then hands each payload to
 * performKick, and stores the new time only after every kick has been attempted.
 */
package zero.file.kicker;

import java.beans.IntrospectionException;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.json.Json;
import zero.kicker.Kicker;

public class FileKicker {
	private static final String CLASS_NAME = FileKicker.class.getName();
	private static Logger logger = Logger.getLogger(CLASS_NAME);

	/**
	 * key: file name <br />
	 * value: last modified time
	 */
	public static final String LAST_MODIFIED = "/tmp/filekicker/lastModifiedMap";

	@SuppressWarnings("unchecked")
	public void onTimer() {
		if (logger.isLoggable(Level.FINER)) {
			LogHelper.log(logger, Level.FINER, CLASS_NAME, "onTimer",
					"ENTRY: this: {0}", this);
		}

		// On the first tick the map is created and stored, so later ticks reuse and mutate the
		// same instance.
		Map<String, Long> lastModifiedMap;
		if (!GlobalContext.zcontains(LAST_MODIFIED)) {
			lastModifiedMap = new HashMap<String, Long>();
			GlobalContext.zput(LAST_MODIFIED, lastModifiedMap);
		} else {
			lastModifiedMap = (Map<String, Long>) GlobalContext
					.zget(LAST_MODIFIED);
		}

		final String appName = (String) GlobalContext.zget("/config/name");
		final String kickerName = (String) GlobalContext.zget("/event/_taskName");
		final String fileName = (String) GlobalContext.zget("/event/fileName");
		
		// false is passed as the fallback for when the event carries no reportMultipleFiles entry.
		final boolean reportMultipleFiles = (Boolean) GlobalContext.zget("/event/reportMultipleFiles", false);
		
		File file = new File(fileName);
		Long current;
		
		if (file.exists()) {
			if (file.isDirectory()) {
				// A directory's time is the newest of its own time and its direct children's
				// times, and nested contents are not scanned; for example, directory 100 with
				// children 120 and 90 gives 120.
				long lastModified = file.lastModified();
				for (File f : file.listFiles()) {
					lastModified = Math.max(f.lastModified(), lastModified);
				}
				current = lastModified;
			} else {
				current = file.lastModified();
			}
		} else {
			current = null;
		}
		
		Long previous = lastModifiedMap.get(fileName);
		// file never existed and none existing now
		// or
		// file last modification is same as before
		if ((current == null && previous == null)
				|| (current != null && current.equals(previous))) {
			// no change
		} else {
			Map<String, Object> kickDataMap = new HashMap<String, Object>();
			kickDataMap.put("appName", appName);
			kickDataMap.put("kickerName", kickerName);
			kickDataMap.put("fileName", fileName);
			
			// An existing directory can yield several payloads, while a file or a missing path
			// always yields exactly one.
			if (file.exists() && file.isDirectory()){
				List<Map<String, Object>> updates = kickDataForDirectory(file, fileName, current, previous, reportMultipleFiles);
				for (Map<String, Object> update : updates){
					// The same outer map is reused, so fileData is overwritten before each
					// performKick encodes it, and each kick carries only its own entry.
					kickDataMap.put("fileData", update);
					performKick(kickDataMap);
				}
			} else {
				kickDataMap.put("fileData", kickDataForFile(file, fileName, 
													current, previous));
				performKick(kickDataMap);
			}

			// update last modified value
			lastModifiedMap.put(fileName, current);
			GlobalContext.zput(LAST_MODIFIED, lastModifiedMap);
		}
	}

	private void performKick(Map<String, Object> kickDataMap) {
		String kickDataJson = MaptoJson(kickDataMap);
		boolean kickResult = Kicker.kick(kickDataJson,
				"application/json");
		// A failed kick is only logged, with no retry, and onTimer still records the new time
		// afterwards.
		if (!kickResult && logger.isLoggable(Level.WARNING)) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, "performKick",
					"Kick Failed for receiverURL: {0}",
					(Object) GlobalContext.zget("/event/receiverURL"));
		}
	}

	/**
	 * Every checked encoding error is rethrown unchecked, so it escapes onTimer before the stored
	 * time is updated.
	 */
	private String MaptoJson(Map<String, Object> kickData) {
		String dataAsJson = null;
		try {
			dataAsJson = Json.encode(kickData);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (IntrospectionException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
		return dataAsJson;
	}

	private Map<String, Object> kickDataForFile(File file, String fileName,
			Long current, Long previous) {
		Map<String, Object> kickData = new HashMap<String, Object>();
		kickData.put("fileName", fileName);
		kickData.put("lastModified", current);

		// A null current means the path is missing, a null previous means this is its first
		// sighting, and otherwise it is an update.
		if (current == null) {
			kickData.put("msg", "file not found");
		} else if (previous == null) {
			kickData.put("msg", "file found");
		} else {
			kickData.put("msg", "file updated");
		}
		
		return kickData;
	}

	private List<Map<String, Object>> kickDataForDirectory(File file, String fileName,
			Long current, Long previous, boolean reportMultipleFiles) {
		List<Map<String, Object>> updates = new ArrayList<Map<String, Object>>();
		Map<String, Object> kickData = new HashMap<String, Object>();
		kickData.put("fileName", fileName);
		kickData.put("lastModified", current);

		List<Map<String, Object>> fileList = new ArrayList<Map<String, Object>>();
		// The missing and first-seen cases always give one payload without a files list, whatever
		// reportMultipleFiles is.
		if (current == null) {
			kickData.put("msg", "directory not found");
			updates.add(kickData);
		} else if (previous == null) {
			kickData.put("msg", "directory found");
			updates.add(kickData);
		} else if (reportMultipleFiles){
			kickData.put("msg", "directory updated");
			for (File f : file.listFiles()) {
				Long c = f.lastModified();
				// Only children newer than the stored time count; with previous 120, a child at
				// 130 is listed and one at 120 is not.
				if (c > previous) {
					fileList.add(kickDataForFile(f, f.getName(), c, previous));
				}
			}
			kickData.put("files", fileList);
			updates.add(kickData);
		} else {
			// one kick per changed file
			boolean kickCreated = false;
			for (File f : file.listFiles()) {
				Long c = f.lastModified();
				if (c > previous) {
					Map<String, Object> singleKickData = new HashMap<String, Object>();
					singleKickData.put("msg", "directory updated");
					singleKickData.put("fileName", fileName);
					singleKickData.put("lastModified", current);
					List<Map<String, Object>> singleFileList = new ArrayList<Map<String, Object>>();
					singleFileList.add(kickDataForFile(f, f.getName(), c, previous));
					singleKickData.put("files", singleFileList);
					updates.add(singleKickData);
					kickCreated = true;
				}
			}
			// If no child is newer, as when only the directory's own time moved, one payload with
			// an empty files list is still sent.
			if (! kickCreated) {
				kickData.put("msg", "directory updated");
				kickData.put("files", fileList);
				updates.add(kickData);
			}
		}
		
		return updates;
	}
}
