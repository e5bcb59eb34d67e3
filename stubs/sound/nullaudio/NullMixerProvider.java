/*
 * Null audio device: a stand-in for sound hardware, for machines (CI, servers) that have none.
 * It is a Java Sound mixer provider (registered in META-INF/services) whose one mixer offers a
 * Clip and a SourceDataLine that accept any PCM audio, throw the data away and take as long as
 * the sound would. When a clip starts it prints one line, "audio: playing <frames> frames
 * <format>", so tests and users can see the game's sound effects being played. Put this
 * directory's compiled classes (with META-INF) on the class path of the emulator or the tests.
 */
package nullaudio;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.sound.sampled.*;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Offers one mixer whose Clip and SourceDataLine accept PCM audio and discard it; a started clip
 * prints its frame count and format, fires START, and a shared daemon timer fires STOP after the
 * clip's length.
 */
public class NullMixerProvider extends MixerProvider {
	static final Mixer.Info INFO = new Mixer.Info("Null audio", "stubs/sound", "discards all audio", "1") {
	};
	static final Timer TIMER = new Timer("null audio", true);

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] {INFO};
	}

	public Mixer getMixer(Mixer.Info info) {
		if (info != null && info != INFO) {
			throw new IllegalArgumentException("not the null mixer: " + info);
		}
		return new NullMixer();
	}

	/** The lines of the null mixer, and the mixer itself: controls, listeners and open state. */
	static class NullLine implements Line {
		final ArrayList<LineListener> listeners = new ArrayList<LineListener>();
		final Line.Info info;
		boolean open;

		NullLine(Line.Info info) {
			this.info = info;
		}

		public Line.Info getLineInfo() { return info; }
		public void open() throws LineUnavailableException { open = true; }
		public void close() { open = false; }
		public boolean isOpen() { return open; }
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type t) { return false; }
		public Control getControl(Control.Type t) { throw new IllegalArgumentException("no controls"); }
		public synchronized void addLineListener(LineListener l) { listeners.add(l); }
		public synchronized void removeLineListener(LineListener l) { listeners.remove(l); }

		void fire(LineEvent.Type type, long position) {
			ArrayList<LineListener> copy;
			synchronized (this) {
				copy = new ArrayList<LineListener>(listeners);
			}
			for (LineListener l : copy) {
				l.update(new LineEvent(this, type, position));
			}
		}
	}

	static class NullMixer extends NullLine implements Mixer {
		NullMixer() {
			super(new Line.Info(Mixer.class));
		}

		public Mixer.Info getMixerInfo() { return INFO; }
		public Line.Info[] getSourceLineInfo() {
			return new Line.Info[] {new Line.Info(Clip.class), new Line.Info(SourceDataLine.class)};
		}
		public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
		public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? new Line.Info[] {info} : new Line.Info[0]; }
		public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
		public boolean isLineSupported(Line.Info info) {
			return info.getLineClass() == Clip.class || info.getLineClass() == SourceDataLine.class;
		}
		public Line getLine(Line.Info info) throws LineUnavailableException {
			if (info.getLineClass() == Clip.class) {
				return new NullClip();
			}
			if (info.getLineClass() == SourceDataLine.class) {
				return new NullSourceLine();
			}
			throw new IllegalArgumentException("unsupported line: " + info);
		}
		public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
		public Line[] getSourceLines() { return new Line[0]; }
		public Line[] getTargetLines() { return new Line[0]; }
		public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("no sync"); }
		public void unsynchronize(Line[] lines) { }
		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
	}

	/** What Clip and SourceDataLine share: the format, the position and a running flag. */
	abstract static class NullDataLine extends NullLine implements DataLine {
		AudioFormat format = new AudioFormat(8000, 8, 1, false, false);
		long frames;
		boolean running;

		NullDataLine(Class<?> type) {
			super(new DataLine.Info(type, (AudioFormat) null));
		}

		/**
		 * This returns at once, whereas a real DataLine's drain blocks until the queued data has
		 * played.
		 */
		public void drain() { }
		public void flush() { }
		public synchronized void stop() { running = false; }
		public synchronized boolean isRunning() { return running; }
		public boolean isActive() { return isRunning(); }
		public AudioFormat getFormat() { return format; }
		public int getBufferSize() { return 0; }
		public int available() { return 0; }
		public int getFramePosition() { return (int) getLongFramePosition(); }
		/**
		 * The position is always 0 here, whereas a real line reports the frames played so far;
		 * setFramePosition and setMicrosecondPosition below are ignored too.
		 */
		public long getLongFramePosition() { return 0; }
		public long getMicrosecondPosition() { return 0; }
		public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
	}

	static class NullClip extends NullDataLine implements Clip {
		private TimerTask end;

		NullClip() {
			super(Clip.class);
		}

		public void open(AudioFormat f, byte[] data, int offset, int length) throws LineUnavailableException {
			format = f;
			frames = length / Math.max(1, f.getFrameSize());
			open = true;
		}

		public void open(AudioInputStream in) throws LineUnavailableException, IOException {
			format = in.getFormat();
			byte[] buffer = new byte[4096];
			long bytes = 0;
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes += n;
			}
			frames = bytes / Math.max(1, format.getFrameSize());
			open = true;
		}

		public void start() { play(1); }
		public void loop(int count) { play(count == LOOP_CONTINUOUSLY ? Integer.MAX_VALUE : count + 1); }

		/** Runs for the clip's length times `times`, then stops as a real line does. */
		private void play(long times) {
			synchronized (this) {
				if (running) {
					return;
				}
				running = true;
			}
			System.out.println("audio: playing " + frames + " frames " + format);
			fire(LineEvent.Type.START, 0);
			end = new TimerTask() {
				public void run() {
					NullClip.this.stop();
				}
			};
			TIMER.schedule(end, Math.min(getMicrosecondLength() / 1000 * times, Integer.MAX_VALUE));
		}

		public void stop() {
			boolean was;
			synchronized (this) {
				was = running;
				running = false;
				if (end != null) {
					end.cancel();
				}
			}
			if (was) {
				fire(LineEvent.Type.STOP, frames);
			}
		}

		public void close() {
			stop();
			open = false;
		}

		public int getFrameLength() { return (int) frames; }
		public long getMicrosecondLength() { return (long) (frames * 1000000L / Math.max(1f, format.getFrameRate())); }
		public void setFramePosition(int frames) { }
		public void setMicrosecondPosition(long microseconds) { }
		/**
		 * Loop points are ignored, unlike in a real Clip, so loop always repeats the whole clip.
		 */
		public void setLoopPoints(int start, int end) { }
	}

	static class NullSourceLine extends NullDataLine implements SourceDataLine {
		NullSourceLine() {
			super(SourceDataLine.class);
		}

		public void open(AudioFormat f) { format = f; open = true; }
		public void open(AudioFormat f, int bufferSize) { open(f); }
		public synchronized void start() { running = true; }
		/**
		 * This returns at once, whereas a real SourceDataLine's write blocks while its buffer is
		 * full, so here writes are not paced to the sound's length.
		 */
		public int write(byte[] b, int off, int len) { return len; }
	}
}
