/*
 * Bridges a bound SelvodorService to LiveData for the UI. On connection, the ServiceConnection
 * stores the service and registers the state listener on it. The listener forwards service events
 * to private handlers, which update the shared session state through SymphonyUtils and post
 * values. UI actions go through the stored service, and bindService2 and unbindService2 must be
 * called as a pair.
 */
package norrorix;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.RK.voiceover.symphony.service.SelvodorService;

import androidx.core.content.ContextCompat;
import com.RK.voiceover.symphony.utils.SymphonyUtils;
import app.voiceover.AudioSessionState;
import app.voiceover.AudioSession;

/**
 * Exposes SelvodorService state to the UI as LiveData; service stays null until onServiceConnected
 * runs.
 */
public class SelvodorViewModel extends AndroidViewModel {
  /**
   * Receives 1 when recording starts, 5 when it stops and 3 when an export finishes.
   */
  public MutableLiveData recordingState = new MutableLiveData();
  /**
   * Posted with the service's progress value, or with 1 by stopSelvodor.
   */
  public MutableLiveData progress = new MutableLiveData();
  public MutableLiveData exportResult = new MutableLiveData();
  public MutableLiveData selectedClip = new MutableLiveData();
  private SelvodorService service;
  /**
   * Set only after bindService returns true, so unbindService2 never unbinds a connection that was
   * not accepted.
   */
  private boolean bindRequested;
  private boolean serviceBound;
  /**
   * Registered on the service in onServiceConnected; each callback just delegates to the matching
   * private handler.
   */
  private final SelvodorService.StateListener serviceListener = new SelvodorService.StateListener() {
    @Override
    public void onRecordingStarted() {
      SelvodorViewModel.this.onRecordingStarted();
    }

    @Override
    public void onStopped() {
      SelvodorViewModel.this.onStopped();
    }

    @Override
    public void onExportFinished() {
      SelvodorViewModel.this.onExportFinished();
    }

    @Override
    public void onProgress(int value) {
      SelvodorViewModel.this.onProgress(value);
    }
  };
  private final ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onBindingDied(ComponentName name) {
      // Only the flag is cleared; the service reference stays until onServiceDisconnected.
      SelvodorViewModel.this.serviceBound = false;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder is cast to SelvodorService.ServiceBinder, so any other binder type here throws
      // ClassCastException.
      SelvodorViewModel.this.service = ((SelvodorService.ServiceBinder)binder).getService();
      SelvodorViewModel.this.service.setStateListener(SelvodorViewModel.this.serviceListener);
      SelvodorViewModel.this.serviceBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // The flag is cleared only if a service was connected; the reference is set to null either
      // way.
      if (SelvodorViewModel.this.service != null) {
        SelvodorViewModel.this.serviceBound = false;
      }

      SelvodorViewModel.this.service = null;
    }
  };

  public SelvodorViewModel(Application application) {
    super(application);
  }

  private void onProgress(int value) {
    // Each progress callback also resets the session state to 0 and stops the service before
    // posting the value.
    SymphonyUtils.setSymphonySelvodorSessionState(0);
    this.service.stop();
    // postValue hands the value to the main thread, so these handlers can run on whatever thread
    // the service calls them from.
    this.progress.postValue(value);
  }

  private void onStopped() {
    SymphonyUtils.setSymphonySelvodorSessionState(0);
    this.recordingState.postValue(5);
  }

  private void onRecordingStarted() {
    SymphonyUtils.setSymphonySelvodorSessionState(1);
    this.recordingState.postValue(1);
  }

  private void onExportFinished() {
    SymphonyUtils.setSymphonySelvodorSessionState(0);
    this.recordingState.postValue(3);
    // The preview file becomes the session's vocal file before publishing, so observers and
    // AudioSession see the same file.
    AudioSession.getInstance().vocalFile = AudioSessionState.getInstance().previewFile;
    this.exportResult.postValue(AudioSession.getInstance().vocalFile);
  }

  public void bindService2() {
    Intent intent = new Intent(this.getApplication(), SelvodorService.class);
    if (this.getApplication().bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE)) {
      this.bindRequested = true;
    }

  }

  public void stopSelvodor() {
    // Reads the field once into a local; with no connected service it still resets the session
    // state and posts 1.
    SelvodorService current = this.service;
    if (current != null) {
      current.stop();
    }

    SymphonyUtils.setSymphonySelvodorSessionState(0);
    this.progress.postValue(1);
  }

  public void startRecording() {
    // Only start a new recording while the microphone is idle.
    if (SymphonyUtils.getSymphonySelvodorSessionState() == 0) {
      Intent intent = new Intent(this.getApplication(), SelvodorService.class);
      // This action string must match what SelvodorService handles for starting a recording.
      intent.setAction("ACTION_START_RECORDING_SERVICE");
      ContextCompat.startForegroundService(this.getApplication(), intent);
    }

  }

  public void discardRecording() {
    // With no connected service nothing happens: the session state is not reset and the clip is
    // not cleared.
    SelvodorService current = this.service;
    if (current == null) {
      return;
    }

    current.discard();
    this.service.stop();
    this.selectedClip.postValue(null);
    SymphonyUtils.setSymphonySelvodorSessionState(0);
  }

  public void unbindService2() {
    // Repeated calls are harmless, because only the first call after a successful bind unbinds.
    if (this.bindRequested) {
      this.getApplication().unbindService(this.serviceConnection);
      this.bindRequested = false;
    }

  }
}
