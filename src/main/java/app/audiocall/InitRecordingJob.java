/*
 * Prepares a two-channel call recording by filling shared static state in FsHelper. It builds a
 * base file name from the prefix and the current time, creates an _IN and an _OUT file in the
 * records directory, and opens a buffered DataOutputStream on each. The FsHelper.recording flag
 * guards all of this, so while it is true further runs do nothing. A directory that cannot be
 * made, an _IN file that cannot be created, or a stream that cannot be opened leaves the flag
 * false. Other file errors are only reported by toast or by a HIGH-importance log entry.
 */
package app.audiocall;

import android.content.Context;
import android.widget.Toast;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.logging.Logger;

import ru.solnorix.myvizit.R;
import ru.solnorix.vdv.utils.FsHelper;

@DebugMetadata(
  c = "ru.solnorix.vdv.ui.audio_call.AudioCallViewModel$initRecording$1",
  f = "AudioCallViewModel.kt",
  l = {},
  m = "invokeSuspend"
)
public final class InitRecordingJob extends SuspendLambda
  implements Function2<Object, Object, Object> {
  // context supplies the records directory path, the string resource and the toasts; prefix starts
  // every file name.
  public final Context context;
  public final String prefix;

  public InitRecordingJob(Context context, String prefix, Continuation<? super InitRecordingJob> continuation) {
    super(2, (Continuation) continuation);
    this.context = context;
    this.prefix = prefix;
  }

  // Copies context and prefix into a new instance bound to the given continuation; the value
  // argument is not used.
  @Override
  public final Continuation<Unit> create(Object value, Continuation<?> continuation) {
    return (Continuation<Unit>) (Continuation) new InitRecordingJob(this.context, this.prefix, (Continuation) continuation);
  }

  // Builds a fresh job for the given completion and runs its body at once on the calling thread,
  // so all file work is finished before this returns Unit. The first argument is ignored.
  @Override
  public Object invoke(Object value, Object continuation) {
    Continuation completion = (Continuation) continuation;
    InitRecordingJob job = new InitRecordingJob(this.context, this.prefix, completion);
    Unit unit = Unit.INSTANCE;
    job.invokeSuspend(unit);
    return unit;
  }

  @Override
  public final Object invokeSuspend(Object result) {
    // Rethrows if the coroutine was resumed with a failure result, before any file or FsHelper
    // state is touched.
    ResultKt.throwOnFailure(result);
    Context context = this.context;
    String prefix = this.prefix;
    Logger.Importance importance = Logger.Importance.HIGH;
    setup:
    {
      if (!FsHelper.recording) {
        // The start time is stamped before the directory check, so it changes even when the setup
        // below then fails.
        FsHelper.recordStartTime = new Date().getTime();
        SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
        Date date = new Date();
        // For prefix p the base name is p, an underscore, then the local time as
        // year_month_day_hour_minute_second, so two setups in different seconds get different
        // names.
        String fileName = new StringBuilder().append(prefix).append("_").append(format.format(date)).toString();
        File dir = new File(FsHelper.getRecordsDirPath(context));
        // If the directory is missing and cannot be created, only a toast is shown and recording
        // stays false.
        if (!dir.exists() && !dir.mkdirs()) {
          Toast.makeText(context, context.getString(R.string.cantMakeAudioRecord), Toast.LENGTH_LONG).show();
        } else {
          // mixedFile is only named here and never created. inFile and outFile add the _IN and
          // _OUT suffixes to the same base name in the same directory.
          FsHelper.mixedFile = new File(dir, fileName);
          FsHelper.inFile = new File(dir, fileName + "_IN");
          FsHelper.outFile = new File(dir, fileName + "_OUT");
          // A false result from createNewFile ends the run with a toast and recording false. An
          // IOException is only logged, and the run goes on to open the streams.
          if (!FsHelper.inFile.exists()) {
            try {
              if (!FsHelper.inFile.createNewFile()) {
                Toast.makeText(context, context.getString(R.string.cantMakeAudioRecord), Toast.LENGTH_LONG).show();
                break setup;
              }
            } catch (IOException e) {
              Logger.INSTANCE.log("FileSystemHelper",
                  new StringBuilder("Function initDialogRecord. IO exception: ").append(e.toString()).toString(),
                  importance, false);
            }
          }

          if (!FsHelper.outFile.exists()) {
            try {
              // Unlike the _IN case, a false result here shows the toast but does not end the run,
              // so the streams below are still opened.
              if (!FsHelper.outFile.createNewFile()) {
                Toast.makeText(context, context.getString(R.string.cantMakeAudioRecord), Toast.LENGTH_LONG).show();
              }
            } catch (IOException e) {
              Logger.INSTANCE.log("FileSystemHelper",
                  new StringBuilder("Function initDialogRecord. IO exception: ").append(e.toString()).toString(),
                  importance, false);
            }
          }

          // FileOutputStream creates or truncates each file as it opens it, so the streams can
          // still open after a logged creation error.
          try {
            FileOutputStream inFileStream = new FileOutputStream(FsHelper.inFile);
            BufferedOutputStream inBuffer = new BufferedOutputStream(inFileStream);
            FsHelper.inStream = new DataOutputStream(inBuffer);
            FileOutputStream outFileStream = new FileOutputStream(FsHelper.outFile);
            BufferedOutputStream outBuffer = new BufferedOutputStream(outFileStream);
            FsHelper.outStream = new DataOutputStream(outBuffer);
          } catch (FileNotFoundException e) {
            Logger.INSTANCE.log("FileSystemHelper",
                new StringBuilder("Function initDialogRecord. File not found exception: ").append(e.toString()).toString(),
                importance, false);
            // Without both streams recording stays false, so the next call tries again.
            break setup;
          }
          // Set only after both streams are assigned, so a true flag means this setup opened both
          // inStream and outStream.
          FsHelper.recording = true;
        }
      }
    }
    return Unit.INSTANCE;
  }
}
