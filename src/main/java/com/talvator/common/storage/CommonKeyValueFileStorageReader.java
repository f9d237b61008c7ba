package com.talvator.common.storage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonKeyValueFileStorageReader {
	
	/** Deserializes the local storage data.
	 * @param json The contents of the file as a string.
	 * @return The deserialized model.
	 * @throws KeyValueFileStorageReadException Thrown when unable to deserialize the json file data.
	 */
	public static JSONObject deserializeJson(String json) throws KeyValueFileStorageReadException {

		try {
			return new JSONObject(json);
			
		} catch (JSONException e) {
			throw new KeyValueFileStorageReadException("Could not read local storage as the data could not be deserialised, see inner exception for details.", e, KeyValueFileStorageReadFailureReason.InvalidData);
		}			
	}
	
	/** Deserializes the local storage data.
	 * @param json The contents of the file as a string.
	 * @return The deserialized model.
	 * @throws KeyValueFileStorageReadException Thrown when unable to deserialize the json file data.
	 */
	public static Map<String, String> deserializeLocalStorage(String json) throws KeyValueFileStorageReadException {

		JSONObject localStorageJsonObject = deserializeJson(json);
		
		Map<String, String> map = new HashMap<String, String>();

		Iterator<String> iterator = localStorageJsonObject.keys();
		
		try {
			while(iterator.hasNext()) {
				String key = iterator.next();
	
	            map.put(key, localStorageJsonObject.getString(key));
			}
		} catch (JSONException e) {
			throw new KeyValueFileStorageReadException("Could not read local storage as the data could not be deserialised, see inner exception for details.", e, KeyValueFileStorageReadFailureReason.InvalidData);
		}
		return map;
	}
}
