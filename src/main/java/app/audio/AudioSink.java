/*
 * Contract for a sink that accepts PCM bytes, starts playback, releases.
 */
package app.audio;

public interface AudioSink {

	public void write(final byte[] data, final int size);


	public void start();


	public void release();

}
