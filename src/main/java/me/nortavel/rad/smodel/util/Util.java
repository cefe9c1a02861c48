package me.nortavel.rad.smodel.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util
{

	/**
	 * Merges {@link #getAllDeclaredFieldsByScope(Class, Class)} and
	 * {@link #filterFieldsByAnnotation(List, Class)} to search for all fields who
	 * have a certain annotation, within a certain scope
	 * 
	 * @param _startChild
	 *            class from which we want to search upwards the class inheritance
	 *            tree
	 * @param _endParent
	 *            the highest parent we want to included in our search
	 * @param _annotation
	 *            the annotation field we're searching for
	 * @return a hashmap with fields as keys and the matching annotations as
	 *         values, empty if no field matches the criteria
	 */
	public static <Q extends Annotation> HashMap<Field, Q> getAllDeclaredFieldsAndAnnotationsByScope(
			Class<?> _startChild, Class<?> _endParent, Class<Q> _annotation)
	{
		List<Field> fields = getAllDeclaredFieldsByScope(_startChild, _endParent);
		return filterFieldsByAnnotation(fields, _annotation);
	}

	/**
	 * Looks for all fields of {@code _fields} which have the annotation
	 * {@code _annotation}
	 * 
	 * @param _fields
	 *            the list of fields to be searched
	 * @param _annotation
	 *            the annotation we're searching for
	 * @return a hashmap with fields as keys and the matching annotations as
	 *         values, empty if no field matches the criteria
	 */
	public static <Q extends Annotation> HashMap<Field, Q> filterFieldsByAnnotation(
			List<Field> _fields, Class<Q> _annotation)
	{
		HashMap<Field, Q> result = new HashMap<Field, Q>();
		for (Field f : _fields)
		{
			Q annotation = f.getAnnotation(_annotation);
			if (annotation != null)
				result.put(f, annotation);
		}
		return result;
	}

	/**
	 * Collects all fields of {@code _startChild} and its super classes up to and
	 * including {@code _endParent}.
	 * 
	 * @param _startChild
	 *            class from which we want to search upwards the class inheritance
	 *            tree
	 * @param _endParent
	 *            the highest parent we want to included in our search
	 * @return a list with all relevant fields
	 */
	public static List<Field> getAllDeclaredFieldsByScope(Class<?> _startChild,
			Class<?> _endParent)
	{
		ArrayList<Field> result = new ArrayList<Field>();

		Class<?> classToInspect = _startChild;
		// Stops at _endParent's superclass, so _endParent is included and child fields come first.
		// _endParent must be _startChild or an ancestor other than Object; otherwise
		// classToInspect becomes null and the loop throws NullPointerException.
		while (!classToInspect.equals(_endParent.getSuperclass()))
		{

			for (Field f : classToInspect.getDeclaredFields())
			{
				result.add(f);
			}
			classToInspect = classToInspect.getSuperclass();
		}

		return result;
	}

	/**
	 * Merges {@link #getAllDeclaredMethodsByScope(Class, Class)} and
	 * {@link #filterMethodsByAnnotation(List, Class)} to search for all methods who
	 * have a certain annotation, within a certain scope
	 * 
	 * @param _startChild
	 *            class from which we want to search upwards the class inheritance
	 *            tree
	 * @param _endParent
	 *            the highest parent we want to included in our search
	 * @param _annotation
	 *            the annotation we're searching for
	 * @return a hashmap with methods as keys and the matching annotations as values,
	 *         empty if no method matches the criteria
	 */
	public static <Q extends Annotation> HashMap<Method, Q> getAllDeclaredMethodsAndAnnotationsByScope(
			Class<?> _startChild, Class<?> _endParent, Class<Q> _annotation)
	{
		List<Method> methods = getAllDeclaredMethodsByScope(_startChild, _endParent);
		return filterMethodsByAnnotation(methods, _annotation);
	}

	/**
	 * Looks for all methods of {@code _methods} which have the annotation
	 * {@code _annotation}.
	 * 
	 * @param _methods
	 *            the list of methods to be searched
	 * @param _annotation
	 *            the annotation we're searching for
	 * @return a hashmap with methods as keys and the matching annotations as values,
	 *         empty if no method matches the criteria
	 */
	public static <Q extends Annotation> HashMap<Method, Q> filterMethodsByAnnotation(
			List<Method> _methods, Class<Q> _annotation)
	{
		HashMap<Method, Q> result = new HashMap<Method, Q>();
		for (Method m : _methods)
		{
			Q annotation = m.getAnnotation(_annotation);
			if (annotation != null)
				result.put(m, annotation);
		}
		return result;
	}

	/**
	 * Collects all methods of {@code _startChild} and its super classes up to and
	 * including {@code _endParent}.
	 * 
	 * @param _startChild
	 *            class from which we want to search upwards the class inheritance
	 *            tree
	 * @param _endParent
	 *            the highest parent we want to included in our search
	 * @return a list with all relevant methods
	 */
	public static List<Method> getAllDeclaredMethodsByScope(
			Class<?> _startChild, Class<?> _endParent)
	{
		ArrayList<Method> result = new ArrayList<Method>();

		Class<?> classToInspect = _startChild;
		// Same bounds and precondition as getAllDeclaredFieldsByScope.
		while (!classToInspect.equals(_endParent.getSuperclass()))
		{

			for (Method m : classToInspect.getDeclaredMethods())
			{
				result.add(m);
			}
			classToInspect = classToInspect.getSuperclass();
		}

		return result;
	}

	/**
	 * Converts a field name of the Java convention to the Ruby convention:
	 * 
	 * <pre>
	 * mSomeTestString => some_test_string
	 * </pre>
	 * 
	 * @param _name
	 *            field name
	 * @return parsed name
	 */
	public static String parseRailsFieldName(String _name)
	{
		String result = "" + _name;

		// Any leading lowercase m is dropped, whatever follows, e.g. mode becomes ode.
		if (result.startsWith("m"))
		{
			result = result.substring(1);
		}

		// Each pass lowercases one capital letter, prefixes it with _ and rescans. For example,
		// URL gives _uRL, then _u_rL, then _u_r_l, and finally u_r_l.
		String patternStr = "[a-z]*([A-Z]){1,1}[a-z]*";
		Pattern pattern = Pattern.compile(patternStr);
		Matcher matcher = pattern.matcher(result);
		String lastMatch = result;
		String matchString;
		while (matcher.find())
		{
			matchString = matcher.group(1);
			lastMatch = lastMatch.replace(matchString, "_"
					+ matchString.toLowerCase());
			matcher = pattern.matcher(lastMatch);
		}

		// Removes only the underscore added for a leading capital.
		if (lastMatch.indexOf("_") == 0)
			lastMatch = lastMatch.substring(1);

		result = lastMatch;

		return result;
	}

	/**
	 * Cached for the whole process; once set it is never re-read.
	 */
	private static String sDeviceId = null;

	public static void setDeviceIdIfNeeded(Context _context)
	{
		if (sDeviceId == null)
		{
			final TelephonyManager telephonyManager = (TelephonyManager) _context
					.getSystemService(Context.TELEPHONY_SERVICE);
			try
			{
				if (telephonyManager != null)
					sDeviceId = telephonyManager.getDeviceId();
			} catch (SecurityException e)
			{
				// Platforms that keep the device identifier from apps refuse it here.
				e.printStackTrace();
			}

			// Falls back to Installation.id when telephony gives null or blank, or refuses.
			if (sDeviceId == null || sDeviceId.trim().length() == 0)
				sDeviceId = Installation.id(_context);
		}
	}

	/**
	 * Null until setDeviceIdIfNeeded() has run.
	 */
	public static String getDeviceID()
	{
		return sDeviceId;
	}
	
	/**
	 * MD5 as 32 lowercase hex chars. Bytes use the platform default charset. Returns null if MD5
	 * is unavailable; a null input throws NullPointerException.
	 */
	public static String hashString(String targetString)
    {
		String hashword = null;
        try
        {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(targetString.getBytes());
                byte[] bytes = md5.digest();
                hashword = "";
                for(int i=0; i < bytes.length; i++)
                        hashword += Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1);
        }
        catch (NoSuchAlgorithmException e)
        {
        }
        return hashword;
    }

}
