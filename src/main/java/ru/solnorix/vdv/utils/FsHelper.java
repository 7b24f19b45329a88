/*
 * Keeps one two-channel audio recording in shared static state and turns it into a WAV file. While
 * recording is true, the write methods append raw 16-bit mono PCM at 8000 Hz to inStream and
 * outStream, and writeSilence pads both with zero bytes sized from the time since recordStartTime.
 * stopRecording clears the flag, closes both streams, mixes inFile and outFile into mixedFile,
 * wraps that in a WAV header and deletes the three temporary files. No method here sets the
 * streams, files, start time or the flag to true, so callers must do that before any write. It
 * also appends timestamped lines to a log file, and copies one content URI to another in a
 * background service that reports back through a toast.
 */
package ru.solnorix.vdv.utils;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import app.logging.Logger;

import app.util.AndroidVersionUtils;

import kotlin.io.ByteStreamsKt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import ru.solnorix.myvizit.R;

public class FsHelper {

    /**
     * Written only through writeToInStream and writeToOutStream, and closed once by stopRecording.
     */
    public static DataOutputStream inStream;
    public static DataOutputStream outStream;
    /**
     * Guard flag for every write and for stopRecording. Clearing it first in stopRecording makes
     * later writes return early instead of hitting closed streams.
     */
    public static boolean recording;
    /**
     * Milliseconds since the epoch, compared with Date.getTime() in writeSilence.
     */
    public static long recordStartTime;
    /**
     * mixRecordings reads inFile and outFile back as raw little-endian samples. mixedFile receives
     * the mix, and its path plus ".wav" names the final file.
     */
    public static File inFile;
    public static File outFile;
    public static File mixedFile;

    /**
     * Passes both URIs as the "INPUT" and "OUTPUT" extras, so the copy runs on the service's
     * worker thread rather than the caller's.
     */
    public static void startFileExtraction(Context context, Uri input, Uri output) {
        Intent extractFileIntent = new Intent(context, ExtractFileService.class);
        extractFileIntent.putExtra("INPUT", input);
        extractFileIntent.putExtra("OUTPUT", output);
        context.startService(extractFileIntent);
    }

    public static void writeSilence() {
        if (!recording)
            return;

        Date currentDate = new Date();
        // Example: 1500 ms elapsed gives 1500 * (2 * 8000 / 1000) = 1500 * 16 = 24000 zero bytes,
        // that is 12000 samples or 1.5 s at 8000 Hz.
        int duration = (int) (currentDate.getTime() - recordStartTime);

        Logger.INSTANCE.debugOnly("FileSystemHelper", String.format("Recording duration: %d", duration), Logger.Importance.HIGH, false);

        final int sampleRate = 8000;

        // 16-bit samples: two bytes per sample, duration is in milliseconds
        byte[] silence = new byte[duration * (2 * sampleRate / 1000)];

        // The same zero buffer goes to both channels, so their lengths grow by the same amount.
        writeToInStream(silence);
        writeToOutStream(silence);
    }

    /**
     * Appends one line of the form "dd.MM.yyyy HH:mm:ss -> message". An IOException is logged, not
     * thrown, so callers never see a failure.
     */
    public static void writeLog(Context context, String message) {
        try {
            final String logMessageFormat = "%s -> %s\n";

            Date currentDate = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());

            File logFile = new File(getLogFilePath(context));

            FileWriter logWriter;

            // The existence check runs before the FileWriter opens, because append mode creates
            // the file. This way the phone info block is written only when the file is first
            // created.
            if (!logFile.exists()) {
                logWriter = new FileWriter(getLogFilePath(context), true);

                String phoneInfo = String.format("Phone info:\n%s\n", AndroidVersionUtils.getPhoneInfo());
                logWriter.append(phoneInfo);
                logWriter.append(String.format(logMessageFormat, formatter.format(currentDate), message));
            } else {
                logWriter = new FileWriter(getLogFilePath(context), true);
                logWriter.append(String.format(logMessageFormat, formatter.format(currentDate), message));
            }

            logWriter.close();
        } catch (IOException e) {
            Logger.INSTANCE.log("FileSystemHelper", "IOException: " + e.toString(), Logger.Importance.HIGH, false);
        }
    }

    public static String getLogFilePath(Context context) {
        // The log sits in the parent of the app's files directory, next to the records directory.
        return context.getFilesDir().getParent() + "/log.txt";
    }

    public static String getRecordsDirPath(Context context) {
        // The trailing slash lets callers append a file name directly.
        return context.getFilesDir().getParent() + "/records/";
    }

    /**
     * Order matters: clear the flag, close both streams, mix, convert only if mixing succeeded,
     * then delete the temporaries. The WAV file itself is never deleted here.
     */
    public static void stopRecording(Context context) {
        if (!recording)
            return;

        try {
            recording = false;
            inStream.close();
            outStream.close();

            boolean mixed = mixRecordings();

            // Example: a mixedFile path "/data/rec" gives "/data/rec.wav".
            File receiveFile = new File(mixedFile.getPath() + ".wav");
            if (mixed)
                convertToWav(mixedFile, receiveFile);

            // Temporary files go once the WAV is written or mixing fails. The toast shows if
            // any deletion reports failure.
            // Each deletion is tried, also after one has failed.
            if (!(outFile.delete()&inFile.delete()&mixedFile.delete()))
                Toast.makeText(context, context.getString(R.string.temporaryFileDeletionFailed), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Logger.INSTANCE.log("FileSystemHelper", "Function finishDialogRecord. IO exception: " + e.toString(), Logger.Importance.HIGH, false);
        }
    }

    public static void writeToInStream(byte[] data) {
        if (!recording)
            return;

        try {
            inStream.write(data, 0, data.length);
        } catch (IOException e) {
            Logger.INSTANCE.log("FileSystemHelper", "Function writeToInStream. IO exception: " + e.toString(), Logger.Importance.HIGH, false);
        }
    }

    public static void writeToOutStream(byte[] data) {
        if (!recording)
            return;

        try {
            outStream.write(data, 0, data.length);
        } catch (IOException e) {
            Logger.INSTANCE.log("FileSystemHelper", "Function writeToOutStream. IO exception: " + e.toString(), Logger.Importance.HIGH, false);
        }
    }

    /**
     * DataOutputStream.write keeps only the low byte of each char, so only ASCII text such as
     * chunk ids comes through unchanged.
     */
    public static void writeAscii(DataOutputStream output, String data) throws IOException {
        for (int i = 0; i < data.length(); i++)
            output.write(data.charAt(i));

    }

    /**
     * Each write keeps the low 8 bits, so the bytes come out least significant first. Example:
     * 8000 = 0x1F40 is written as 40 1F 00 00.
     */
    public static void writeIntLittleEndian(DataOutputStream output, int data) throws IOException {
        output.write(data);
        output.write(data >> 8);
        output.write(data >> 16);
        output.write(data >> 24);
    }

    /**
     * Writes a 44-byte header followed by the input bytes unchanged. Example: a 16000-byte input
     * gives a RIFF size of 16036, a data size of 16000 and a file of 16044 bytes.
     */
    public static void convertToWav(File inputFile, File outputFile) throws IOException {
        final int BITS_PER_SAMPLE = 16;
        final int NUM_CHANNELS = 1;
        final int SAMPLE_RATE = 8000;

        int inputSize = (int) inputFile.length();
        byte[] inputBuffer = new byte[inputSize];

        try (DataInputStream dis = new DataInputStream(new FileInputStream(inputFile))) {
            dis.read(inputBuffer);
        }

        try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(outputFile))) {
            // RIFF/WAVE header for mono 16-bit PCM
            writeAscii(dos, "RIFF");
            // The RIFF size counts everything after this field: the 36 remaining header bytes plus
            // the data.
            writeIntLittleEndian(dos, 36 + inputSize);
            writeAscii(dos, "WAVE");
            writeAscii(dos, "fmt ");
            writeIntLittleEndian(dos, 16);
            // Two-byte little-endian fields are written as the value byte, then a zero high byte.
            // Here the value 1 marks PCM.
            dos.write(1);
            dos.write(0);
            dos.write(NUM_CHANNELS);
            dos.write(0);
            writeIntLittleEndian(dos, SAMPLE_RATE);
            // Byte rate: 8000 * 1 * 2 = 16000.
            writeIntLittleEndian(dos, SAMPLE_RATE * NUM_CHANNELS * (BITS_PER_SAMPLE / 8));
            // Block align: 2 bytes per mono 16-bit frame.
            dos.write(NUM_CHANNELS * (BITS_PER_SAMPLE / 8));
            dos.write(0);
            dos.write(BITS_PER_SAMPLE);
            dos.write(0);
            writeAscii(dos, "data");
            writeIntLittleEndian(dos, inputSize);

            short[] sample = new short[inputSize / 2];
            ByteBuffer.wrap(inputBuffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(sample);
            ByteBuffer sData = ByteBuffer.allocate(sample.length * 2);
            for (short s : sample)
                sData.putShort(s);
            int fileSize = (int) inputFile.length();
            byte[] fileContent = new byte[fileSize];
            byte[] currentStream = new byte[fileSize];

            try (FileInputStream fis = new FileInputStream(inputFile)) {
                int totalRead = fis.read(fileContent, 0, fileSize);

                // A single read may return fewer bytes than asked for, so the loop keeps reading
                // until all fileSize bytes sit in fileContent.
                if (totalRead < fileSize) {
                    int remaining = fileSize - totalRead;
                    while (remaining > 0) {
                        int read = fis.read(currentStream, 0, remaining);
                        System.arraycopy(currentStream, 0, fileContent, fileSize - remaining, read);
                        remaining -= read;
                    }
                }
            }
            // The input is already 16-bit little-endian PCM, so it is copied after the header
            // without conversion.
            dos.write(fileContent);
        }

    }

    /**
     * Both inputs are zero-padded to the longer length, so the shorter recording reads as silence
     * at its end.
     * Both hold 16-bit little-endian samples, mixed pairwise.
     * Returns false when mixing failed, so no mixed file is to be converted.
     */
    public static boolean mixRecordings() {
        try {
            FileInputStream fis1 = new FileInputStream(inFile),
                    fis2 = new FileInputStream(outFile);

            // available() is used as the length of each file. Example: 10 and 6 bytes give a
            // buffer of 10, and bytes 6 to 9 of the second channel stay zero.
            int fileOneSize = fis1.available(),
                    fileTwoSize = fis2.available();

            int bufferSize = Math.max(fileOneSize, fileTwoSize);
            byte[] firstAudio = new byte[bufferSize];
            byte[] secondAudio = new byte[bufferSize];
            byte[] mixedAudio = new byte[bufferSize];

            Arrays.fill(firstAudio, (byte) 0);
            Arrays.fill(secondAudio, (byte) 0);

            fis1.read(firstAudio, 0, fileOneSize);
            fis2.read(secondAudio, 0, fileTwoSize);

            // Mix both channels after shifting the values into the unsigned range
            for (int i = 0; i + 1 < bufferSize; i += 2) {
                // Two zero samples give 32768 and 32768, take the else branch, and produce 32768
                // again, which becomes 0, so silence stays silent. Samples -1 and 0 take the first
                // branch and give 32767, which becomes -1. Products need a long in the else branch.
                long fileFirst = (short) ((firstAudio[i + 1] << 8) | (firstAudio[i] & 0xFF)),
                        fileSecond = (short) ((secondAudio[i + 1] << 8) | (secondAudio[i] & 0xFF));
                // Shifts each sample to 0..65535: -32768 becomes 0, 0 becomes 32768 and 32767
                // becomes 65535.
                fileFirst += Short.MAX_VALUE + 1;
                fileSecond += Short.MAX_VALUE + 1;
                // Example for two positive samples of 16384: each becomes 49152, and the else
                // branch gives 196608 - 73728 - 65536 = 57344, which becomes 24576. The result is
                // louder than either input but stays below their sum.
                if (fileFirst < Short.MAX_VALUE + 1 || fileSecond < Short.MAX_VALUE + 1)
                    fileFirst = fileFirst * fileSecond / (Short.MAX_VALUE + 1);
                else
                    fileFirst = 2 * (fileFirst + fileSecond) - (fileFirst * fileSecond) / (Short.MAX_VALUE + 1) - 2 * (Short.MAX_VALUE + 1);
                // Two full-scale samples (65535 each) give exactly 65536 in the else branch.
                // Clamping it to 65535 keeps the result at 32767 after the shift.
                if (fileFirst == 65536)
                    fileFirst = 65536 - 1;
                fileFirst -= 32768;
                // Stored little-endian, low byte first.
                mixedAudio[i] = (byte) fileFirst;
                mixedAudio[i + 1] = (byte) (fileFirst >> 8);
            }

            // Failures are logged and return false, so stopRecording converts nothing and deletes
            // whatever files exist.
            FileOutputStream fos = new FileOutputStream(mixedFile);
            fos.write(mixedAudio);
            fos.close();
            fis1.close();
            fis2.close();
            return true;
        } catch (FileNotFoundException e) {
            Logger.INSTANCE.log("FileSystemHelper", "Function mergeInOut. File not found exception: " + e.toString(), Logger.Importance.HIGH, false);
        } catch (IOException e) {
            Logger.INSTANCE.log("FileSystemHelper", "Function mergeInOut. IO exception: " + e.toString(), Logger.Importance.HIGH, false);
        }
        return false;
    }

    /**
     * IntentService runs onHandleIntent on a worker thread, one intent at a time. The toasts are
     * therefore posted through mainHandler, which is created when the service object is
     * constructed.
     */
    public static class ExtractFileService extends IntentService {

        public final Handler mainHandler = new Handler();

        public ExtractFileService() {
            super("ExtractFileService");
        }

        @Override
        public void onHandleIntent(Intent intent) {
            try {
                // The keys match those set by startFileExtraction.
                Uri inputUri = intent.getParcelableExtra("INPUT"),
                        outputUri = intent.getParcelableExtra("OUTPUT");

                FileInputStream inputStream = (FileInputStream) this.getContentResolver()
                        .openInputStream(inputUri);
                // Both streams are closed before either toast is posted.
                try (inputStream) {
                    FileOutputStream outputStream = (FileOutputStream) this.getContentResolver()
                            .openOutputStream(outputUri);
                    try (outputStream) {
                        // Copies up to the end of the stream; available() may report less than all.
                        ByteStreamsKt.copyTo(inputStream, outputStream, 8192);
                    }
                }
                mainHandler.post(new ToastRunnable(this, this.getString(R.string.fileExtractionSuccessful)));
            } catch (IOException e) {
                Logger.INSTANCE.log("FileSystemHelper", "IO exception: " + e.toString(), Logger.Importance.HIGH, false);
                // Only IOException is caught here, and it gives the failure toast.
                mainHandler.post(new ToastRunnable(this, this.getString(R.string.fileExtractionFailed)));
            }
        }
    }

    /**
     * Holds the context and text so the toast can be shown later on the thread that runs the
     * handler.
     */
    public static class ToastRunnable implements Runnable {

        public final String message;
        public final Context context;

        public ToastRunnable(Context context, String message) {
            this.message = message;
            this.context = context;
        }

        @Override
        public void run() {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }
}
