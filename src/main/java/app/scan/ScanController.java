/*
 * Turns reader events posted as messages into scan-screen actions on the main thread. A
 * ReaderNotifyHandler bound to the main looper reads the controller's reader and dispatches on the
 * message code. Decoded frame slots go through duplicate and block checks, then a local-store
 * lookup with a remote fallback that may persist the result, and end in opening, downloading or
 * cancelling the dot. Reader errors become a toast, and ReadResult messages reach the start or
 * finish callback of a read listener. Frame and error handling cast the reader to ScanRequest and
 * rely on gating flags kept on its ScannerActivity.
 */
package app.scan;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import app.reader.AbstractReader;
import app.reader.Attributes;
import app.reader.FrameSlot;
import app.reader.ReadListener;
import app.reader.ReaderBase;
import app.video.capture.VideoCaptureReader.ReadCallback;

import app.AppUtils;
import app.camera.DownloadTask;
import app.camera.ScanRequest;
import app.camera.ScannerActivity;
import app.response.ApiResponse;
import app.response.ParamMap;
import app.scanlog.ActionHistorySet;
import app.scanlog.BlockPolicy;
import app.scanlog.BlockUtils;
import app.scanlog.FileUtils;
import app.scanner.ScannerApiBO;

import com.talbemex.dms.internal.SdkInitProvider;
import com.eldazo.tifit.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ScanController {
    /**
     * Checked only on read-result messages; when set, the result's attributes are marked notified.
     */
    public FrameCallback listener;
    /**
     * Created with the controller, so posting to it from any thread runs the handling on the main
     * thread.
     */
    public ReaderNotifyHandler handler = new ReaderNotifyHandler(this);
    /**
     * Read on every message, and a message is dropped while it is null; frame and error messages
     * cast it to ScanRequest.
     */
    public AbstractReader reader;

    public ScanController() {
    }

    public ScanController(AbstractReader reader) {
        this.reader = reader;
    }

    /**
     * Carries one read outcome in a code 3 message; downloadRequested chooses onFinished over
     * onStarted. Being an inner class, each instance is tied to a ScanController.
     */
    public class ReadResult {
        public ReadListener resultListener;
        public Attributes dot;
        public boolean downloadRequested;

        public ReadResult(ReadListener resultListener, Attributes dot, boolean downloadRequested) {
            this.resultListener = resultListener;
            this.dot = dot;
            this.downloadRequested = downloadRequested;
        }
    }

    /**
     * Holds only a weak link to its controller, so queued messages do not keep the controller in
     * memory; once it is collected, messages are ignored.
     */
    public static class ReaderNotifyHandler extends Handler {
        public final WeakReference<ScanController> controllerRef;

        public ReaderNotifyHandler(ScanController controller) {
            // Bound to the main looper, so the dialogs, toasts and activity calls below run on the
            // UI thread whatever thread posted the message.
            super(Looper.getMainLooper());
            this.controllerRef = new WeakReference<>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            // Handling is skipped when the controller has been collected or has no reader.
            final ScanController controller = controllerRef.get();
            if (controller != null) {
                AbstractReader reader = controller.reader;
                if (reader != null) {
                    // Message codes: 1 carries a list of decoded frame slots, 2 a reader error, 3
                    // a ReadResult; any other code goes to the base handler.
                    switch (msg.what) {

                        // Only the first slot in the list is used; its dot id drives every check
                        // and lookup below.
                        case 1: {
                            List<FrameSlot> data = null;
                            try {
                                data = (List<FrameSlot>) msg.obj;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The scan screen holds the gating state used below: pending ids, the
                            // reset flag and the last handled slot.
                            ScannerActivity scanActivity = ((ScanRequest) reader).activity;

                            // Drops the message when the dot id equals any pending argument; an
                            // empty array skips this check.
                            if (scanActivity.pendingArgs.length > 0) {
                                boolean isPending = false;
                                for (int i = 0; i < scanActivity.pendingArgs.length; i++) {
                                    if (data.get(0).symbol.source.dotId.equals(scanActivity.pendingArgs[i])) {
                                        isPending = true;
                                        break;
                                    }
                                }
                                // This break leaves the message switch, not just the loop, so
                                // nothing further happens for this frame.
                                if (isPending)
                                    break;
                            }

                            // While pendingReset is true every frame is ignored; this handler only
                            // sets it, so it must be cleared elsewhere before another dot can be
                            // handled.
                            if (!scanActivity.pendingReset) {
                                // The first slot seen is remembered; a later frame with the same
                                // dot id as the remembered slot is dropped, so one dot is not
                                // handled twice in a row.
                                if (scanActivity.pendingTask == null) {
                                    scanActivity.pendingTask = data.get(0);
                                } else {
                                    if (data.get(0).symbol.source.dotId.equals(scanActivity.pendingTask.symbol.source.dotId))
                                        break;
                                }

                                // Set before the block check and any lookup, so frames arriving
                                // while dialogs or network work are under way are ignored.
                                scanActivity.pendingReset = true;

                                Context context = scanActivity.appContext;
                                BlockPolicy.BlockAction action = BlockPolicy.BlockAction.UNKNOWN; // default: normal handling.

                                // Check if this Dot is blocked.
                                String dotId = data.get(0).symbol.source.dotId;
                                // A missing stored set means no dot is blocked.
                                Set<String> blockSet = BlockUtils.getSet(context, "blockDotList");
                                boolean isBlocked = false;
                                if (blockSet != null) {
                                    String[] blockedDotList = blockSet.toArray(new String[blockSet.size()]);
                                    for (String blocked : blockedDotList) {
                                        // Comparison ignores case, so a stored id differing only
                                        // in letter case still blocks the dot.
                                        if (dotId.equalsIgnoreCase(blocked)) {
                                            isBlocked = true;
                                            break;
                                        }
                                    }
                                }

                                if (isBlocked) {
                                    // Take one stored action at random and remove it from the history.
                                    Set<String> blockActionHistory = BlockUtils.getSet(context, "blockActionHistory");
                                    // With no stored history, or an empty one, a new
                                    // ActionHistorySet supplies the candidate actions.
                                    if (blockActionHistory == null || blockActionHistory.size() == 0) {
                                        blockActionHistory = new ActionHistorySet();
                                        Collections.shuffle(Arrays.asList(blockActionHistory));
                                    }

                                    String[] historyList = blockActionHistory.toArray(new String[blockActionHistory.size()]);
                                    String actionStr;
                                    if (blockActionHistory.size() == 1)
                                        actionStr = historyList[0];
                                    else {
                                        // Math.random returns a value in [0,1), so the index runs
                                        // from 0 to size-1; with 4 entries and 0.6 it is (int)
                                        // 2.4, which is 2.
                                        int index = (int) (blockActionHistory.size() * Math.random());
                                        actionStr = historyList[index];
                                    }
                                    // Removing the drawn action and saving the set back means each
                                    // stored action is drawn once before the set runs empty and is
                                    // replaced.
                                    blockActionHistory.remove(actionStr);
                                    BlockUtils.putSet(context, "blockActionHistory", blockActionHistory);

                                    // Any other string leaves action at its UNKNOWN default.
                                    switch (actionStr) {
                                        case "skip":
                                            action = BlockPolicy.BlockAction.SKIP;
                                            break;
                                        case "warn":
                                            action = BlockPolicy.BlockAction.WARN;
                                            break;
                                        case "noaction":
                                            action = BlockPolicy.BlockAction.NOACTION;
                                            break;
                                        case "unknown":
                                            action = BlockPolicy.BlockAction.UNKNOWN;
                                            break;
                                    }
                                }

                                // A dot not on the block list keeps UNKNOWN and goes on to the dot
                                // lookup, as does a blocked dot that drew "unknown".
                                switch (action) {
                                    // Shows a warning dialog; the dot is not looked up and the
                                    // progress indicator is left as it was.
                                    case WARN:
                                        BlockUtils.showDialog(context, scanActivity.getString(R.string.error), scanActivity.getString(R.string.block_warn_msg));
                                        break;
                                    // Both only hide progress and stop, with no lookup and no
                                    // message.
                                    case SKIP:
                                    case NOACTION:
                                        scanActivity.showProgress(false);
                                        break;
                                    case UNKNOWN:
                                    default: {
                                        // Only slots whose symbology label equals one of the two
                                        // listed labels are looked up; any other slot ends here
                                        // with nothing shown and pendingReset still set.
                                        if (data.get(0).symbol.symbology.getLabel().equals("Image Talbemex") || data.get(0).symbol.symbology.getLabel().equals("Audio Talbemex")) {
                                            scanActivity.showProgress(true);

                                            // Stays null unless the local store or the remote call
                                            // yields an entry; null later selects the
                                            // network-error or cancel path.
                                            ParamMap dotInfo = null;
                                            ScannerApiBO task = new ScannerApiBO(scanActivity.activity, scanActivity.appContext);
                                            try {
                                                HashMap<String, String> args = new HashMap<>();
                                                args.put("dotId", dotId);
                                                // Local store first; a null result means there is no
                                                // stored row for this id.
                                                List<ParamMap> res = task.query("DOT_INFO", args);
                                                if (res != null) {
                                                    args = new HashMap<>();
                                                    // Only the first row is used; its dotSeq keys the
                                                    // metadata and offline-file queries.
                                                    args.put("dotSeq", String.valueOf(res.get(0).getInt("dotSeq")));
                                                    List<ParamMap> metadataList = task.query("DOT_METADATA", args);
                                                    // Attaches the related lists under metadataLang and
                                                    // offlineFileInfo, the same keys the code below
                                                    // reads whether the info came from the local store
                                                    // or the remote call.
                                                    res.get(0).putRaw("metadataLang", metadataList);
                                                    List<ParamMap> downloadHistory = task.query("DOT_OFFLINE_INFO", args);
                                                    res.get(0).putRaw("offlineFileInfo", downloadHistory);

                                                    dotInfo = res.get(0);
                                                }

                                            } catch (Exception e) {
                                                // Any failure in the local lookup is logged and
                                                // leaves dotInfo null, which leads to the remote
                                                // fallback.
                                                Log.e("ScannerApiBO", e.toString());
                                            }

                                            // Marks that remote info was fetched but could not be
                                            // stored, so the last branch cancels instead of
                                            // reporting a network error.
                                            boolean saveFailed = false;
                                            // The remote call is made only when the local store
                                            // gave nothing and the device is online.
                                            if (dotInfo == null && BlockUtils.isNetworkConnected(scanActivity.activity)) {
                                                HashMap<String, Object> args = new HashMap();
                                                args.put("dotId", dotId);
                                                // The company code and content flag are fixed; the
                                                // admin flag comes from preferences, with N when
                                                // none is stored.
                                                args.put("cmpnyCd", "SAMPLE");
                                                args.put("onlyAppContentYn", "Y");
                                                args.put("adminYn", BlockUtils.getPref(context, "ADMIN_YN", "N"));
                                                ApiResponse response = task.fetchApi("https://www.dotserver.example/scanmmanager/api/dot/info", args);
                                                // A response is accepted only with status S and
                                                // exactly one row; otherwise dotInfo stays null.
                                                if (response != null && response.info.status.equals("S") && response.info.count == 1) {
                                                    HashMap<String, Object> row = response.dataset.rows.get(0);

                                                    Set<String> set = row.keySet();
                                                    Iterator<String> keys = set.iterator();
                                                    dotInfo = new ParamMap();
                                                    if (set.size() > 0) {
                                                        while (keys.hasNext()) {
                                                            String key = keys.next();
                                                            // String values are kept, Integer values become
                                                            // strings (42 becomes "42"), and anything else, such
                                                            // as nested lists, is stored unchanged.
                                                            dotInfo.putRaw(key, row.get(key) instanceof String ? (String) row.get(key) : (row.get(key) instanceof Integer ? String.valueOf(row.get(key)) : row.get(key)));
                                                        }
                                                    }

                                                    // Only dots flagged offline Y are written to the
                                                    // local store, so a later scan of the same dot can
                                                    // be served without the network.
                                                    if (dotInfo.getString("offlineYn").equals("Y")) {
                                                        boolean result = true;
                                                        try {
                                                            // The stored row is keyed by the converted id, not
                                                            // the raw id from the response.
                                                            String convertedId = AppUtils.convertDotId((String) dotInfo.get("dotId"));
                                                            HashMap<String, String> idArgs = new HashMap<>();
                                                            idArgs.put("dotId", convertedId);
                                                            HashMap<String, String> saveArgs = task.toStringMap(dotInfo);

                                                            // Save dot info.
                                                            List<ParamMap> queried = task.query("DOT_INFO", idArgs);
                                                            // Upsert: insert when no row exists for the key,
                                                            // otherwise update that row.
                                                            if (queried == null) {
                                                                result = task.insert("DOT_INFO", saveArgs);
                                                            } else {
                                                                result = task.update("DOT_INFO", saveArgs, idArgs);
                                                            }

                                                            // Save metadata.
                                                            List<HashMap<String, Object>> metadataList = (List) dotInfo.get("metadataLang");
                                                            // Each metadata row is upserted under the pair
                                                            // dotSeq and langCd.
                                                            if (metadataList != null && metadataList.size() > 0) {
                                                                for (int i = 0; i < metadataList.size(); i++) {
                                                                    HashMap<String, Object> metadata = metadataList.get(i);
                                                                    HashMap<String, String> keyArgs = new HashMap<>();
                                                                    keyArgs.put("dotSeq", String.valueOf(metadata.get("dotSeq")));
                                                                    keyArgs.put("langCd", (String) metadata.get("langCd"));
                                                                    saveArgs = task.toStringMap(metadata);

                                                                    queried = task.query("DOT_METADATA", keyArgs);
                                                                    if (queried == null) {
                                                                        result = task.insert("DOT_METADATA", saveArgs);
                                                                    } else {
                                                                        result = task.update("DOT_METADATA", saveArgs, keyArgs);
                                                                    }

                                                                    // Stops at the first failed write, leaving result
                                                                    // false.
                                                                    if (!result)
                                                                        break;
                                                                }
                                                            }

                                                            // Save offline file info.
                                                            List<HashMap<String, Object>> downloadHistoryList = (List) dotInfo.get("offlineFileInfo");
                                                            // Each offline-file row is upserted under the pair
                                                            // dotSeq and dotOfflineSeq, stopping at the first
                                                            // failed write as the metadata loop does.
                                                            if (downloadHistoryList != null && downloadHistoryList.size() > 0) {
                                                                for (int i = 0; i < downloadHistoryList.size(); i++) {
                                                                    HashMap<String, Object> downloadHistory = downloadHistoryList.get(i);
                                                                    HashMap<String, String> keyArgs = new HashMap<>();
                                                                    keyArgs.put("dotSeq", String.valueOf(downloadHistory.get("dotSeq")));
                                                                    keyArgs.put("dotOfflineSeq", String.valueOf(downloadHistory.get("dotOfflineSeq")));
                                                                    saveArgs = task.toStringMap(downloadHistory);

                                                                    queried = task.query("DOT_OFFLINE_INFO", keyArgs);
                                                                    if (queried == null) {
                                                                        result = task.insert("DOT_OFFLINE_INFO", saveArgs);
                                                                    } else {
                                                                        result = task.update("DOT_OFFLINE_INFO", saveArgs, keyArgs);
                                                                    }

                                                                    if (!result)
                                                                        break;
                                                                }
                                                            }
                                                        } catch (Exception e) {
                                                            Log.e("ScannerApiBO", e.toString());
                                                            // An exception anywhere while saving counts as a
                                                            // failed save.
                                                            result = false;
                                                        }

                                                        // On a failed save the fetched info is dropped
                                                        // rather than used, and saveFailed routes the flow
                                                        // to cancellation.
                                                        if (!result) {
                                                            dotInfo = null;
                                                            saveFailed = true;
                                                        }
                                                    }
                                                }
                                            }

                                            // dotInfo may come from either source here; both are
                                            // read through the same keys.
                                            if (dotInfo != null) {

                                                // 다운로드 Dot 인 경우 확인 후 dialog 노출
                                                FrameSlot attr = data.get(0);
                                                List<HashMap<String, Object>> downloadHistoryList = (List) dotInfo.get("offlineFileInfo");
                                                // Only the first offline-file entry's downloadFileYn
                                                // decides the download path. Without entries the
                                                // target opens as for an online dot.
                                                if (dotInfo.getString("offlineYn").equals("Y") && downloadHistoryList != null && downloadHistoryList.size() > 0 && downloadHistoryList.get(0).get("downloadFileYn").equals("Y")) {
                                                    Log.e("ScanMBaseActivity", ">>>>>>>>>>>>>>>>>>>DOWNLOAD FILE PATH: " + dotInfo.getString("serviceTarget"));

                                                    // A download is needed unless the target is a path
                                                    // under /data whose file already exists.
                                                    boolean isNeedDownload = true;
                                                    if(dotInfo.getString("serviceTarget").startsWith("/data")) {
                                                        String filePath = dotInfo.getString("serviceTarget");
                                                        // Cuts everything from the last question mark, so
                                                        // /data/x/a.pdf?v=2 is checked as /data/x/a.pdf.
                                                        if(filePath.lastIndexOf("?") > -1)
                                                            filePath = filePath.substring(0, filePath.lastIndexOf("?"));
                                                        Log.e("ScanMBaseActivity", ">>>>>>>>>>>>>>>>>>>DOWNLOAD FILE PATH: " + filePath + "[" + BlockUtils.getPref(context, "offlineDataChangeLastUpdateDate", "0000-00"));
                                                        if(new File(filePath).exists()) isNeedDownload = false;
                                                    }

                                                    if(!isNeedDownload) {
                                                        // The file is already on disk, so the dot opens
                                                        // without any download.
                                                        scanActivity.handleDot(attr, dotInfo);
                                                    } else {
                                                        // Downloading needs a network; without one, progress
                                                        // is hidden and a network error is shown.
                                                        if (BlockUtils.isNetworkConnected(scanActivity.activity)) {
                                                            String downloadFileUrl = "https://www.dotserver.example/scanmmanager/api/dot/downloadOfflineFile?dotId=" + dotId + "&cmpnyCd=SAMPLE&onlyAppContentYn=Y";

                                                            String docDirName = scanActivity.getFilesDir() + "/contents/" + dotInfo.getInt("dotSeq");
                                                            // The dot's content directory, named by dotSeq under
                                                            // the app files dir, is deleted and recreated before
                                                            // the dialog is shown, so any earlier content for
                                                            // this dot is gone.
                                                            FileUtils.deleteDirectory(docDirName);
                                                            FileUtils.createDirectory(docDirName);

                                                            List<HashMap<String, Object>> downloadHistory = (List) dotInfo.get("offlineFileInfo");
                                                            String fileName = "";
                                                            String fileConnectUri = "";
                                                            // Each pass overwrites both values, so the name and
                                                            // URI of the last offline entry are the ones passed
                                                            // on.
                                                            for(int i=0; i<downloadHistory.size(); i++) {
                                                                fileName = (String) downloadHistory.get(i).get("fileName");
                                                                fileConnectUri = (String) downloadHistory.get(i).get("fileConnectUri");
                                                            }
                                                            ScannerApiBO extraApi = new ScannerApiBO(scanActivity.activity, scanActivity.appContext);
                                                            // The dialog is given a DownloadTask holding the
                                                            // target directory, file name and URI, the slot, the
                                                            // dot info and the download address.
                                                            BlockUtils.showDownloadDialog(context, scanActivity.getString(R.string.alarm), scanActivity.getString(R.string.check_content_update_msg), new DownloadTask(scanActivity, docDirName, fileName, attr, dotInfo, fileConnectUri, extraApi, downloadFileUrl));
                                                        } else {
                                                            scanActivity.showProgress(false);
                                                            BlockUtils.showDialog(context, scanActivity.getString(R.string.networkErrTitle), scanActivity.getString(R.string.networkErrMsg));
                                                        }
                                                    }

                                                } else {

                                                    if (!dotInfo.getString("serviceTarget").toLowerCase().startsWith("http")) {
                                                        dotInfo.putRaw("serviceTarget", "http://" + dotInfo.getString("serviceTarget"));
                                                    }
                                                    scanActivity.handleDot(attr, dotInfo);
                                                }
                                            } else if (!saveFailed && !BlockUtils.isNetworkConnected(scanActivity.activity)) {
                                                // Nothing was found and the device is offline, so
                                                // the network error is shown.
                                                scanActivity.showProgress(false);
                                                BlockUtils.showDialog(context, scanActivity.getString(R.string.networkErrTitle), scanActivity.getString(R.string.networkErrMsg));
                                            } else {
                                                // Reached when a save failed, or when the device is
                                                // online but neither source produced info.
                                                scanActivity.showProgress(false);
                                                scanActivity.onCancelled();
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        case 2: {
                            // Reader errors are mapped by enum ordinal to string resources taken
                            // from the SDK's app context.
                            ReaderBase.ReadError err = (ReaderBase.ReadError) msg.obj;
                            Context context = ((ScanRequest) reader).context;

                            String message;
                            // Ordinals 9 to 11 and any above 14 have no case and leave message
                            // null.
                            switch (err.ordinal()) {
                                case 0:
                                    message = SdkInitProvider.getAppContext().getString(R.string.error_success);
                                    break;
                                case 1:
                                    message = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_no_valid_symbology);
                                    break;
                                case 2:
                                    message = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_invalid_symbology);
                                    break;
                                case 3:
                                    message = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_audio_unsupported_audio_config);
                                    break;
                                case 4:
                                    message = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_image_unsupported_bitmap_format);
                                    break;
                                case 5:
                                    message = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_image_wrong_bitmap_format);
                                    break;
                                case 6:
                                    message = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_image_unsupported_read_type);
                                    break;
                                case 7:
                                    message = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_image_alloc_failed);
                                    break;
                                case 8:
                                    message = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_missing_module);
                                    break;
                                case 12:
                                    message = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_invalid_image_region);
                                    break;
                                case 13:
                                    message = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_not_initialized);
                                    break;
                                case 14:
                                    message = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_internal);
                                    break;
                                default:
                                    message = null;
                                    break;
                            }
                            // Shown on the reader's context; a null message appears as the word
                            // null after the prefix.
                            Toast.makeText(context, "Reader Error: " + message, Toast.LENGTH_LONG).show();
                            break;
                        }
                        // Forwards a finished read to its result listener.
                        case 3: {
                            ReadResult result = null;
                            try {
                                result = (ReadResult) msg.obj;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // downloadRequested true calls onFinished and false calls onStarted; a
                            // null listener skips both.
                            if (result.resultListener != null) {
                                if (result.downloadRequested)
                                    result.resultListener.onFinished(result.dot);
                                else
                                    result.resultListener.onStarted(result.dot);
                            }
                            // With a controller listener present, the result's attributes are
                            // flagged as notified; the cast throws if the listener is not a
                            // ReadCallback.
                            if (controller.listener != null) {
                                // The listener must be a capture read callback.
                                ReadCallback callback = (ReadCallback) controller.listener;
                                result.dot.setNotified(true);
                            }
                            break;
                        }
                        // Unknown codes are logged and handed to the base Handler.
                        default:
                            Log.d("ReaderNotifyHandler", "unknown msg received");
                            super.handleMessage(msg);
                            break;
                    }

                }
            }
        }
    }
}
