package com.nortaren.ears.predator;

import com.nortaren.ears.common.IdentifyResult;
import com.nortaren.ears.common.LicenseException;

import java.util.EventListener;
import java.util.List;

/**
 * Reference implementation of real-time identification using Fingerprinter.
 *
 */
public class Predator {

  public interface Listener extends EventListener {
    void onHypothesisClosed(Hypothesis hypothesis, Object listenerArg);
  }

  /**
   * These are not final, so changing them alters the thresholds the no-argument constructor uses
   * for every later instance.
   */
  public static long DEFAULT_THRESHOLD = 3;
  public static int DEFAULT_CONFIDENCE = 50;

  private static final String version = "3.2.0";

  /**
   * Handle to the native engine. 0 means none exists or it was destroyed, and every method checks
   * it before calling native code.
   */
  private long reference;

  /**
   * Creates a WTP engine with default thresholds
   * @throws LicenseException
   */
  public Predator() throws LicenseException
  {
    this(DEFAULT_THRESHOLD, DEFAULT_CONFIDENCE);
  }

  /**
   * Creates a WTP engine
   * @param thrs see Prediction.thrs
   * @param minConf see Prediction.minConf
   * @throws LicenseException
   */
  public Predator(long thrs, int minConf) throws LicenseException
  {
    // The version check runs before creation, so a mismatch throws a RuntimeException and no
    // native engine is allocated.
    synchronized (this) {
      if (!VersionJNI().equals(version))
        throw new RuntimeException("Predator version mismatch between native library and java wrapper (" + VersionJNI() + "/" + version + ")");
      reference = PredatorCreateJNI(thrs, minConf, null, null);
    }
  }

  /**
   * Creates a WTP engine
   * @param thrs see Prediction.thrs
   * @param minConf see Prediction.minConf
   * @param listener the thread's subscribing object.
   * @param listenerArg the thread's subscribing object argument.
   * @throws LicenseException
   */
  public Predator(long thrs, int minConf, Listener listener, Object listenerArg) throws LicenseException
  {
    synchronized (this) {
      if (!VersionJNI().equals(version))
        throw new RuntimeException("Predator version mismatch between native library and java wrapper (" + VersionJNI() + "/" + version + ")");
      reference = PredatorCreateJNI(thrs, minConf, listener, listenerArg);
    }
  }

  /**
   * Immediately predicts what is played at the current query segment.
   */
  public int predict(long id, int nnsSize) throws LicenseException {
    synchronized (this)
    {
      // Once destroyed, this returns 0 without calling native code.
      int n = 0;
      if (reference != 0)
        n = PredatorPredictJNI(reference, id, nnsSize);
      return n;
    }
  }

  /**
   * Updates WTP using a list of IdentifyResults(s)
   */
  public int update(List<IdentifyResult> L) throws LicenseException {
    synchronized (this) {
      int n = 0;
      if (reference != 0)
        n = PredatorUpdateJNI(reference, L);
     return n;
   }
  }

  public int validate() throws LicenseException {
    synchronized (this) {
      int n = 0;
      if (reference != 0)
        n = PredatorValidateJNI(reference);
      return n;
    }
  }

  /**
   * Returns a list of hypotheses created on incoming query segments and removed after some time if no match is retrieved.
   */
  public HypothesisList peek() {
    synchronized (this) {
      // Once destroyed, this returns null rather than an empty list.
      HypothesisList H = null;
      if (reference != 0)
        H = PredatorPeekJNI(reference);
      return H;
    }
  }

  public HypothesisList peek_active() {
    synchronized (this) {
      HypothesisList H = null;
      if (reference != 0)
        H = PredatorPeekActiveJNI(reference);
      return H;
    }
  }

  public HypothesisList peek_idle() {
    synchronized (this) {
      HypothesisList H = null;
      if (reference != 0)
        H = PredatorPeekIdleJNI(reference);
      return H;
    }
  }

  /**
   * Computes what is the last hypothesis that has been closed.
   */
  public long position() {
    synchronized (this) {
      // -1 is returned when no engine exists.
      long pos = -1;
      if (reference != 0)
        pos = PredatorPositionJNI(reference);
      return pos;
    }
  }

  public void reset() {
    synchronized (this) {
      if (reference != 0)
        PredatorResetJNI(reference);
    }
  }

  /**
   * Releases the native engine if destroy was never called. A repeated destroy does nothing
   * because the handle is zeroed.
   */
  @Override
  protected void finalize() throws Throwable {
    destroy(this);
    super.finalize();
  }

  /**
   * Releases resources.
   * @param predator the instance whose native resources are released
   */
  public static void destroy(Predator predator) {
    // Locking the instance keeps destroy from freeing the engine while another thread is inside a
    // native call on it. A null argument throws NullPointerException.
    synchronized (predator)
    {
      if (predator.reference != 0)
      {
        PredatorDestroyJNI(predator.reference);
        // Zeroing the handle makes later calls skip native code instead of using a freed engine.
        predator.reference = 0;
      }
    }
  }

  public static String version()
  {
    return version;
  }

  private static native String VersionJNI();
  private static native long PredatorCreateJNI(long thrs, int minConf, Object listener, Object listenerArg);
  private static native void PredatorDestroyJNI(long r);
  private static native int PredatorPredictJNI(long r, long id, int nnsSize);
  private static native int PredatorUpdateJNI(long r, List<IdentifyResult> L);
  private static native int PredatorValidateJNI(long r);
  private static native HypothesisList PredatorPeekJNI(long r);
  private static native HypothesisList PredatorPeekActiveJNI(long r);
  private static native HypothesisList PredatorPeekIdleJNI(long r);
  private static native long PredatorPositionJNI(long r);
  private static native void PredatorResetJNI(long r);
}
