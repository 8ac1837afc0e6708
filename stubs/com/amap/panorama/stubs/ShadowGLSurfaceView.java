package com.amap.panorama.stubs;

import android.opengl.GLSurfaceView;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for GLSurfaceView's GL render thread, which needs EGL, and Robolectric has none: a
 * shadow of GLSurfaceView (it replaces Robolectric's own) whose setRenderer starts a thread that
 * calls the renderer as the GL thread does. onSurfaceCreated first, onSurfaceChanged with the
 * view's size once it has one and whenever it changes, queueEvent's runnables in order, and
 * onDrawFrame all the time in RENDERMODE_CONTINUOUSLY or once a requestRender in
 * RENDERMODE_WHEN_DIRTY. onPause drops the surface (no more frames); onResume makes it again. The
 * GL10 handed over does nothing on each call, so nothing is drawn and pixels read are 0.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
	private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class }, (proxy, method, args) -> method.getReturnType().isPrimitive()
					&& method.getReturnType() != void.class ? Array.get(Array.newInstance(method.getReturnType(), 1), 0)
							: null);
	private static final List<RenderThread> threads = new CopyOnWriteArrayList<RenderThread>();
	/** How many times a renderer's onSurfaceCreated has returned */
	public static volatile int surfaces;

	@RealObject
	private GLSurfaceView realView;
	private RenderThread thread;

	/** Ends every render thread started so far, as detaching their views would */
	public static void stopAll() {
		for (RenderThread t : threads) {
			t.exit = true;
		}
		threads.clear();
	}

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		thread = new RenderThread(renderer);
		threads.add(thread);
		thread.start();
	}

	@Implementation
	protected void queueEvent(Runnable r) {
		thread.events.add(r);
	}

	@Implementation
	protected void setRenderMode(int renderMode) {
		thread.renderMode = renderMode;
	}

	@Implementation
	protected int getRenderMode() {
		return thread.renderMode;
	}

	@Implementation
	protected void requestRender() {
		thread.dirty = true;
	}

	@Implementation
	protected void onPause() {
		thread.hasSurface = false;
		thread.created = false;
	}

	@Implementation
	protected void onResume() {
		thread.hasSurface = true;
	}

	private class RenderThread extends Thread {
		private final GLSurfaceView.Renderer renderer;
		private final LinkedBlockingQueue<Runnable> events = new LinkedBlockingQueue<Runnable>();
		private volatile int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
		private volatile boolean dirty = true;
		private volatile boolean hasSurface = true;
		private volatile boolean created;
		private volatile boolean exit;

		RenderThread(GLSurfaceView.Renderer renderer) {
			super("GLThread stand-in");
			setDaemon(true);
			this.renderer = renderer;
		}

		@Override
		public void run() {
			int width = 0;
			int height = 0;
			try {
				while (!exit) {
					if (hasSurface) {
						if (!created) {
							renderer.onSurfaceCreated(GL, null);
							surfaces++;
							created = true;
							width = 0;
							height = 0;
						}
						int w = realView.getWidth();
						int h = realView.getHeight();
						if (w > 0 && h > 0 && (w != width || h != height)) {
							width = w;
							height = h;
							renderer.onSurfaceChanged(GL, w, h);
							dirty = true;
						}
					}
					Runnable event;
					while ((event = events.poll()) != null) {
						event.run();
					}
					if (created && width > 0 && (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY || dirty)) {
						dirty = false;
						renderer.onDrawFrame(GL);
					}
					Thread.sleep(5);
				}
			} catch (InterruptedException e) {
				// ends the thread
			}
		}
	}
}
