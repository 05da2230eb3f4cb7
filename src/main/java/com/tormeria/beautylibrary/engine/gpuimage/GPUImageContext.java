/*
 * Owns an EGL display, context and window surface for rendering onto a SurfaceTexture. Filter
 * constructors issue GL calls, so a context must be current on the calling thread first, either
 * from createSurface or from the caller. makeCurrent and release do nothing until a surface
 * exists.
 */
package com.tormeria.beautylibrary.engine.gpuimage;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

public class GPUImageContext {
    private EGLDisplay display;
    private EGLContext context;
    private EGLSurface surface;

    /**
     * Requests RGBA8888 with OpenGL ES 2.0, takes the first matching config, and makes the new
     * context current on the calling thread.
     */
    public void createSurface(SurfaceTexture surfaceTexture) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(display, version, 0, version, 1);
        EGLConfig[] configs = new EGLConfig[1];
        int[] attribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE};
        EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, new int[1], 0);
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        surface = EGL14.eglCreateWindowSurface(display, configs[0], surfaceTexture, new int[]{EGL14.EGL_NONE}, 0);
        makeCurrent();
    }

    // 复用调用方的上下文时（未创建 Surface）不切换
    public void makeCurrent() {
        if (surface != null) {
            EGL14.eglMakeCurrent(display, surface, surface, context);
        }
    }

    /**
     * Unbinds before destroying, then terminates the display; clearing surface turns a second call
     * into a no-op.
     */
    public void release() {
        if (surface != null) {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglTerminate(display);
            surface = null;
        }
    }
}
