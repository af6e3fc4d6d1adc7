/*
 * Calls non-public methods, constructors and fields by reflection, forcing access with
 * setAccessible. Every exception is logged to Crashlytics and then swallowed. The value-returning
 * helpers then return the caller's default, but a successful call returns the real result even if
 * that is null. Lookups use getDeclared*, which sees only members declared on that exact runtime
 * class, not inherited ones, so setSuperField looks exactly one level up.
 */
package com.beltarex.gsmlib.util;

import com.crashlytics.android.Crashlytics;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Reflection {
	
	public static final String TAG = Reflection.class.getSimpleName();

	public static Object invokeNoArg(Object instance, String methodName, Object defaultValue) {
		Object result = defaultValue;
		try {
			Method method = instance.getClass().getDeclaredMethod(methodName);
			method.setAccessible(true);
			
			result = method.invoke(instance);
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
		
		return result;
	}
	
	public static Object invokeWithArg(Object instance, String methodName, Class<?> argClass, Object arg, Object defaultValue) {
		Object result = defaultValue;

		try {
			Method method = instance.getClass().getDeclaredMethod(methodName, argClass);
			method.setAccessible(true);
			
			// Method.invoke unboxes and widens the argument, so a boxed int can feed a long
			// parameter.
			result = method.invoke(instance, arg);
		} catch (Exception e) {
			Crashlytics.logException(e);
		}

		return result;
	}
	
	public static Object invokeStatic(String className, String methodName, Class<?> argClass, Object arg, Object defaultValue) {
		Object result = defaultValue;
		
		try {
			Class<?> clazz = Class.forName(className);
			Method method = clazz.getDeclaredMethod(methodName, argClass);
			method.setAccessible(true);
			
			// The receiver is null, so only a static method succeeds; an instance method throws
			// and the default is returned.
			result = method.invoke(null, arg);
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
		
		return result;
	}
	
	public static Object newInstance(String className, Object defaultValue) {
		Object result = defaultValue;
		
		try {
			Class<?> clazz = Class.forName(className);
			Constructor<?> ctor = clazz.getDeclaredConstructor();
			ctor.setAccessible(true);
			
			result = ctor.newInstance();
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
		
		return result;
	}

	public static void setSuperField(Object obj, String fieldName, Object value) {
		try {
			Field field = obj.getClass().getSuperclass().getDeclaredField(fieldName);
			field.setAccessible(true);
			field.set(obj, value);
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
	}
	
	/**
	 * On failure this returns null rather than a caller-supplied default.
	 */
	static Object getField(Object obj, String fieldName) {
		Object value = null;
		
		try {
			Field field = obj.getClass().getDeclaredField(fieldName);
			field.setAccessible(true);
			value = field.get(obj);
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
		
		return value;
	}
	
}
