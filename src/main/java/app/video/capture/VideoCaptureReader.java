/*
 * Wraps one or more image readers behind the AbstractReader interface and chooses which readers to
 * build from a symbology bitmask at construction. Each frame given to processFrame goes to every
 * reader while the lock is held. The method then blocks on a shared semaphore until each reader
 * has released a permit, collects their result slots and errors, merges their statistics into the
 * shared attributes and notifies listeners. Results delivered outside processFrame reach the same
 * dispatcher through the callback installed by the constructor. reset stops and drops every reader
 * and empties the cached frames.
 */
package app.video.capture;

import android.util.Log;

import app.reader.AbstractReader;
import app.reader.Attributes;
import app.reader.FrameSlot;
import app.reader.Properties;
import app.reader.ReaderBase.ImageSymbology;
import app.reader.ReaderBase.ReadError;
import app.reader.ReaderBase.ReaderType;
import app.reader.ReaderException;
import app.barcode.Barcode;
import app.barcode.BarcodeHolder;
import app.scan.BufferCache;
import app.scan.FrameCallback;
import vision.reader.BaseReader;
import vision.reader.image.ImageRecReader;
import vision.schedule.Scheduler;

import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.readers.barcodereader.ReaderBarcode;
import com.talbemex.dms.internal.readers.imagereader.ReaderCpm;
import com.eldazo.tifit.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Semaphore;

/**
 * The VideoCaptureReader class implement AbstractReader class to create
 * an wrapper for the readers. For each supported symbology this class create
 * an array of readers. 
 */

public abstract class VideoCaptureReader extends AbstractReader {
	/**
	 * BufferCache instance to have first point of reference to in incoming frames.
	 */
	public BufferCache frameState;
	/**
	 * Counter to check how many frames are processed.
	 */
	public int frameCounter;
	/**
	 * Semaphore released by each reader when it has finished a frame.
	 * processFrame() waits on it for all readers.
	 */
	public Semaphore frameSemaphore;
	/**
	 * List<BaseReader> to create a separated worker for each supported reader.
	 */
	public List<BaseReader> readers = new ArrayList<BaseReader>();
	/**
	 * Defines the incoming image format.
	 */
	public ImageFormat format;
	
	/**
	 * When set, the scheduler statistics are added to the attributes of each frame.
	 */
	public boolean statsEnabled = false;
	
	/**
	 * Readers are built in a fixed order, ReaderCpm before ReaderBarcode, and processFrame reads
	 * and reports them in that list order. Any failure while building one is turned into a
	 * ReaderException, so the constructor never returns a partly built reader.
	 */
	public VideoCaptureReader(int symbologies, Properties properties, ImageFormat format) throws ReaderException {
		super(symbologies, properties);
		
		// The mask must contain at least one image symbology, and the next check rejects any mask
		// that also holds an audio symbology.
		if(!isSupported(symbologies, ReaderType.ImageReader))
			throw new ReaderException(R.string.error_dms_reader_no_valid_symbology);
		if(isSupported(symbologies, ReaderType.AudioReader))
			throw new ReaderException(R.string.error_dms_reader_invalid_symbology);
		
		// The Talbemex symbology bit has to be requested
		boolean talbemexAddable = (symbologies & ImageSymbology.Image_Talbemex.value) != 0;
		
		// Without the image symbology bit tested above, construction stops before any reader is
		// created.
		if(!talbemexAddable) {
			throw new ReaderException(R.string.error_dms_reader_image_talbemex_required);
		}
		
		frameCounter = 0;
		
		this.format = format;

		// A reader is created when any one of its supported symbology bits overlaps the mask, and
		// the whole mask is passed to its constructor.
		boolean supportsCpmReader = false;
		for(ImageSymbology sym: ReaderCpm.supportedTypes) {
			if((sym.value & symbologies) != 0) {
				supportsCpmReader = true;
				break;
			}
		}
		if(supportsCpmReader) {
			try {
				ReaderCpm cpmReader = new ReaderCpm(symbologies, properties, format, true);
				readers.add(cpmReader);
			} catch(UnsatisfiedLinkError e) {
				Log.e("VideoCaptureReader", "Unable to load watermark lib", e);
				throw new ReaderException(R.string.error_dms_reader_missing_module_watermark);
			} catch(SecurityException e) {
				Log.e("VideoCaptureReader", "Unable to load watermark lib", e);
				throw new ReaderException(R.string.error_dms_reader_missing_module_watermark);
			} catch(ReaderException e) {
				Log.e("VideoCaptureReader", "Invalid reader parameter specified", e);
				// Only the message is carried over, so the original exception is not attached as
				// the cause.
				throw new ReaderException(e.getMessage());
			}
		}
		
		boolean supportsBarcodeReader = false;
		for(ImageSymbology sym: ReaderBarcode.supportedFormats) {
			if((sym.value & symbologies) != 0) {
				supportsBarcodeReader = true;
				break;
			}
		}
		if(supportsBarcodeReader) {
			try {
				ReaderBarcode barReader = new ReaderBarcode(symbologies, properties, format, true);
				readers.add(barReader);
			} catch(UnsatisfiedLinkError e) {
				Log.e("VideoCaptureReader", "Unable to load watermark lib", e);
				throw new ReaderException(R.string.error_dms_reader_missing_module_barcode);
			} catch(SecurityException e) {
				Log.e("VideoCaptureReader", "Unable to load watermark lib", e);
				throw new ReaderException(R.string.error_dms_reader_missing_module_barcode);
			} catch(ReaderException e) {
				Log.e("VideoCaptureReader", "Invalid reader parameter specified", e);
				throw new ReaderException(e.getMessage());
			}
		}
		
		boolean supportsImageRecReader = false;
		for(ImageSymbology sym: ImageRecReader.supportedTypes) {
			if((sym.value & symbologies) != 0) {
				supportsImageRecReader = true;
				break;
			}
		}
		// Image recognition symbologies get no reader here; they only produce a log entry.
		if(supportsImageRecReader) {
			Log.e("VideoCaptureReader", SdkInitProvider.getAppContext().getString(R.string.logcat_error_image_rec));
		}

		FrameCallback callback = new ReadCallback() {
			@Override
			public void onBarcodeFound(List<BarcodeHolder> results) {
				onReadComplete(results);
			}

			@Override
			public void onError(ReadError errorCode) {	
				onReadError(errorCode);
			}
		};		

		// Results and errors raised by the readers outside processFrame are routed to the
		// dispatcher through this listener.
		dispatcher.listener = callback;
		
		frameState = BufferCache.getInstance();

		// The semaphore starts with zero permits. Every task shares it, so processFrame can wait
		// for one release per reader on each frame.
		this.frameSemaphore = new Semaphore(0);
		for(BaseReader r: readers) {
			BaseReader.ReadTask task = r.task;
			if(task != null)
				task.doneSemaphore = frameSemaphore;
		}
	}

	/**
	 * The type of the callback this reader gives its ScanController.
	 */
	public interface ReadCallback extends FrameCallback {
	}

	/**
	 * Posts the barcodes as frame slots, as frames read by the readers are posted.
	 */
	public void onReadComplete(List<BarcodeHolder> results) {
		// Every holder becomes a slot with new, empty Attributes.
		List<FrameSlot> slots = new ArrayList<FrameSlot>();
		for(BarcodeHolder holder: results)
			slots.add(new FrameSlot(holder.barcode, new Attributes(), true));
		submitResults(slots);
	}

	public void onReadError(ReadError error) {
		// Message code 2 carries read errors, the same code processFrame uses below.
		dispatcher.handler.obtainMessage(2, error).sendToTarget();
	}

	public void processFrame(byte[] decodedImage, int width, int height) {		
		lock.lock();
		try {
			attributes.releaseFrames(true);
			BufferCache cache = frameState;
			// Only a frame larger than the cached byte count empties the cache. For example, with
			// a cached 640x480 YUV420 frame of 460800 bytes, a 1280x720 YUV420 frame of 1382400
			// bytes clears it, while a smaller frame keeps the cached frames.
			if(decodedImage.length > cache.frameByteCount){
				cache.frames.clear();
				cache.framesByIndex.clear();
			}
			cache.frameWidth = width;
			cache.frameHeight = height;
			cache.format = format;
			cache.frameByteCount = decodedImage.length;
			
			// The counter is incremented before reading, so the first frame is numbered 1, and
			// that number is passed to each reader.
			++frameCounter;
			for(BaseReader r : readers) {
				// The width is also passed as the row stride, so each row is taken to be exactly
				// width pixels long.
				r.read(decodedImage, width, height, width, frameCounter, false);
			}

			try {
				// This waits until each reader has released one permit for this frame.
				frameSemaphore.acquire(readers.size());
			} catch(InterruptedException e) {
				Log.e("VideoCaptureReader", "NRR: Await interrupted", e);
				// The readers still write their slots: wait for them, and keep the interrupt.
				frameSemaphore.acquireUninterruptibly(readers.size());
				Thread.currentThread().interrupt();
			}

			int symbols = 0;
			List<FrameSlot> results = null;
			for(BaseReader r: readers) {
				BaseReader.ReadTask task = r.task;
				FrameSlot slot = task != null ? task.result : null;
				// Started readers OR their type bits into symbols. If none are started, symbols
				// stays 0 and the frame is marked as dropped.
				if(r.started)
					symbols |= r.readerType;
				
				if(slot != null) {
					if(results == null)
						results = new ArrayList<FrameSlot>();
					
					// Replace the reader's last barcode with the new one
					Barcode barcode = slot.symbol;
					BarcodeHolder holder = r.results;
					Barcode previous = holder.barcode;
					// A slot without a symbol throws here. The finally block still releases the
					// lock.
					Objects.requireNonNull(barcode);
					if(previous != null)
						barcode.source.dotId.compareTo(previous.source.dotId);
					holder.barcode = barcode;
					
					// When the reader attached no image to the slot, the raw frame is attached
					// instead.
					if(slot.getFrame() == null)
						slot.setFrame(decodedImage);
					
					r.stats.values.putAll(slot.attributes.values);
					
					results.add(slot);
				}else {
					// A published error is sent once, then reset to None so it is not sent again
					// on the next frame.
					ReadError error = r.publishedReadError != null ? r.publishedReadError : ReadError.None;
					if(error != ReadError.None) {
						dispatcher.handler.obtainMessage(2, error).sendToTarget();
						r.publishedReadError = ReadError.None;
					}
				}
				// Statistics are merged reader by reader, so a later reader overwrites keys it
				// shares with an earlier one.
				attributes.values.putAll(r.stats.values);
			}
			
			if(results != null)
				submitResults(results);
			
			attributes.values.put("SymbologiesProcessed", symbols);
			attributes.values.put("FrameDropped", symbols == 0);
			
			if(statsEnabled) {
				// Take over and clear the statistics collected by the scheduler
				Scheduler scheduler = Scheduler.getInstance();
				Map<String, Object> stats = null;
				// Copying and clearing under the scheduler's lock means each statistic collected
				// between frames is reported on exactly one frame.
				synchronized(scheduler.statsLock) {
					if(scheduler.stats.size() != 0) {
						stats = new HashMap<>(scheduler.stats);
						scheduler.stats.clear();
					}
				}
				if(stats != null) {
					for(String key: stats.keySet()) {
						// The prefix keeps scheduler keys apart from the reader statistics keys.
						attributes.values.put("Scheduler_" + key, stats.get(key));
					}
				}
			}
			
			notifyListeners(attributes, true);
		}finally {
			lock.unlock();
		}
	}
	
	public void reset() {
		lock.lock();
		try {
			for(BaseReader r: readers)
				r.stop();
			// After this, processFrame sends frames to no reader, acquires zero permits and
			// reports SymbologiesProcessed as 0 with FrameDropped set to true.
			readers.clear();
			frameState.frames.clear();
			frameState.framesByIndex.clear();
		}finally {
			lock.unlock();
		}
	}
}
