/*
 * Copies values from a JSON object into the fields of one SModel instance by reflection.
 * updateFieldsWithJSON walks the fields of a given class and its superclasses up to SModel. It
 * keeps only fields annotated with RESTField whose readFromREST is true and whose JSON key is
 * present, then sets each field by its Java type; nested SModels and list items are built through
 * a constructor taking a JSONObject. A failure on any field is logged together with the whole JSON
 * and rethrown.
 */
package me.nortavel.rad.smodel.util;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import me.nortavel.rad.smodel.SModel;
import me.nortavel.rad.smodel.sync.annotations.RESTField;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONInitializer
{

	/**
	 * Used only in log messages.
	 */
	Class<? extends SModel> mClass;
	SModel mSModel;

	public JSONInitializer(SModel _sModel)
	{
		mSModel = _sModel;
		mClass = mSModel.getClass();
	}

	/**
	 * _class must be SModel or a subclass of it, because the field walk stops only when it reaches
	 * SModel's superclass; subclass fields below _class are not visited.
	 */
	public void updateFieldsWithJSON(JSONObject _jSONObject,
			Class<?> _class) throws NumberFormatException,
					IllegalArgumentException, IllegalAccessException, JSONException,
					SecurityException, NoSuchMethodException, InvocationTargetException,
					InstantiationException, ClassNotFoundException
	{
		for (Field field : Util.getAllDeclaredFieldsByScope(
				_class, SModel.class))
		{

			// get RESTField annotation
			RESTField rESTField = field.getAnnotation(RESTField.class);

			// get JSON field name, derived from the field name if none is given
			String jSONFieldName = "";
			if (rESTField != null)
			{
				// An empty name is derived from the field name: mFirstName drops the m, each
				// capital becomes _ plus lower case giving _first_name, and the leading underscore
				// is cut, giving first_name.
				jSONFieldName = rESTField.name();
				if (jSONFieldName.length() == 0)
					jSONFieldName = Util.parseRailsFieldName(field
							.getName());
			}

			// check if we actually want to sync this field
			if (rESTField == null
					|| !_jSONObject.has(jSONFieldName)
					|| !rESTField.readFromREST())
			{
				// Fields without the annotation, keys missing from the JSON, and readFromREST
				// false all leave the field unchanged.
				continue;
			}

			field.setAccessible(true);
			try
			{
				// mId is never taken from JSON, so the model keeps its local id.
				if (field.getName().equals("mId"))
					continue;
				else if (String.class.isAssignableFrom(field.getType()))
				{
					String stringValue = _jSONObject
							.getString(jSONFieldName);
					field.set(mSModel, stringValue);
				}
				else if (int.class.isAssignableFrom(field.getType()))
				{
					int intValue = _jSONObject.getInt(jSONFieldName);
					field.setInt(mSModel, intValue);
				} else if (boolean.class.isAssignableFrom(field.getType()))
				{
					boolean booleanValue = _jSONObject
							.getBoolean(jSONFieldName);
					field.setBoolean(mSModel, booleanValue);
				} else if (SModel.class.isAssignableFrom(field.getType()))
				{
					// The field's type needs a public constructor taking a JSONObject; otherwise
					// NoSuchMethodException is logged and rethrown.
					Object blueModelValue = field
							.getType()
							.getConstructor(JSONObject.class)
							.newInstance(
									_jSONObject
											.getJSONObject(jSONFieldName));
					field.set(mSModel, blueModelValue);
				} else if (List.class.isAssignableFrom(field.getType()))
				{
					JSONArray jArray = _jSONObject
							.getJSONArray(jSONFieldName);

					// The field must already hold a list; items are appended, so entries that were
					// already present stay. The item class comes from className() and also needs a
					// public JSONObject constructor.
					Object fieldList = field.get(mSModel);
					Method addMethod = fieldList
							.getClass()
							.getMethod("add", Object.class);
					Constructor<?> collectionTypeConstructor = Class
							.forName(rESTField.className()).getConstructor(
									JSONObject.class);

					for (int i = 0; i < jArray.length(); i++)
						addMethod.invoke(fieldList,
								collectionTypeConstructor
										.newInstance(jArray.getJSONObject(i)));
				} else if (double.class.isAssignableFrom(field.getType()))
				{
					double doubleValue = _jSONObject
							.getDouble(jSONFieldName);
					field.setDouble(mSModel, doubleValue);
				} else if (long.class.isAssignableFrom(field.getType()))
				{
					long longValue = _jSONObject.getLong(jSONFieldName);
					field.setLong(mSModel, longValue);
				} else if (float.class.isAssignableFrom(field.getType()))
				{
					// JSONObject has no float getter, so the value is read as a double and
					// narrowed.
					float floatValue = (float) _jSONObject
							.getDouble(jSONFieldName);
					field.setFloat(mSModel, floatValue);
				} else if (Calendar.class.isAssignableFrom(field.getType()))
				{
					String stringValue = _jSONObject
							.getString(jSONFieldName);
					Calendar ret = Calendar.getInstance();

					// The pattern expects a numeric zone offset such as +0100 after the seconds.
					SimpleDateFormat df = new SimpleDateFormat(
							"yyyy-MM-dd'T'HH:mm:ssZ");
					try
					{
						// If parsing fails, the field keeps its value.
						ret.setTime(df.parse(stringValue));
						field.set(mSModel, ret);
					} catch (ParseException e)
					{
						logParseError(field, _jSONObject);
						e.printStackTrace();
					}
				} else
				{
					// An unsupported type is only logged; the loop then goes on to the next field.
					logParseError(field, _jSONObject);
				}
			} catch (NumberFormatException e)
			{
				logParseError(field, _jSONObject);
				throw e;
			} catch (IllegalArgumentException e)
			{
				logParseError(field, _jSONObject);
				throw e;
			} catch (IllegalAccessException e)
			{
				logParseError(field, _jSONObject);
				throw e;
			} catch (JSONException e)
			{
				logParseError(field, _jSONObject);
				throw e;
			} catch (SecurityException e)
			{
				logParseError(field, _jSONObject);
				throw e;
			} catch (NoSuchMethodException e)
			{
				logParseError(field, _jSONObject);
				throw e;
			} catch (InvocationTargetException e)
			{
				logParseError(field, _jSONObject);
				throw e;
			} catch (InstantiationException e)
			{
				logParseError(field, _jSONObject);
				throw e;
			} catch (ClassNotFoundException e)
			{
				logParseError(field, _jSONObject);
				throw e;
			}

		}
	}

	protected void logParseError(Field field, JSONObject _jSONObject)
	{
		Log.e("BlueModel", "Cannot JSON-parse the field " + field.getName()
				+ " of type " + field.getType().toString() + " from object "
				+ mClass.toString() + "\nJSON:" + _jSONObject.toString());
	}

	protected void logFieldOperationError(Field field)
	{
		Log.e("BlueModel", "Error while doing an reflection operation on field "
				+ field.getName() + " of type " + field.getType().toString()
				+ " from object " + mClass.toString());
	}

}
