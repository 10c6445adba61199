// Stand-in for the phone's EGL where Robolectric's ShadowEGL14 stops: a swap on a window surface
// hands the frame, at the presentation time set for it, to whatever consumes that window
// (Phone.install points onSwap at the encoders' input Surfaces). Every EGL surface has one handle
// here, so the window of the last one made is the one drawn.
package stubs;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import java.util.function.BiConsumer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

@Implements(EGL14.class)
public class PhoneEGL14 extends ShadowEGL14 {
  public static volatile BiConsumer<Object, Long> onSwap = (window, ptsUs) -> {};
  private static volatile Object window;
  private static volatile long presentationNanos;

  @Implementation
  protected static EGLSurface eglCreateWindowSurface(
      EGLDisplay dpy, EGLConfig config, Object win, int[] attribList, int offset) {
    window = win;
    return ShadowEGL14.eglCreateWindowSurface(dpy, config, win, attribList, offset);
  }

  @Implementation
  protected static boolean eglSwapBuffers(EGLDisplay dpy, EGLSurface surface) {
    onSwap.accept(window, presentationNanos / 1000);
    return true;
  }

  @Implements(EGLExt.class)
  public static class PhoneEGLExt {
    @Implementation
    protected static boolean eglPresentationTimeANDROID(EGLDisplay dpy, EGLSurface surface, long nanos) {
      presentationNanos = nanos;
      return true;
    }
  }
}
