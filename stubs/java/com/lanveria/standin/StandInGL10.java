package com.lanveria.standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the GPU's GL10 interface, for the machines that have no GPU: it names a renderer,
 * reports a maximum texture size and ignores every other call.
 */
public class StandInGL10 {
	public static final String RENDERER = "Stand-in renderer";
	public static final int MAX_TEXTURE_SIZE = 2048;

	public static GL10 create() {
		return create(RENDERER);
	}

	public static GL10 create(final String renderer) {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						String name = method.getName();
						if (name.equals("glGetString")) {
							return (Integer) args[0] == GL10.GL_RENDERER ? renderer : "";
						}
						if (name.equals("glGetIntegerv") && (Integer) args[0] == GL10.GL_MAX_TEXTURE_SIZE) {
							((int[]) args[1])[(Integer) args[2]] = MAX_TEXTURE_SIZE;
						}
						Class<?> type = method.getReturnType();
						if (type == boolean.class) {
							return false;
						}
						if (type == int.class) {
							return 0;
						}
						return null;
					}
				});
	}
}
