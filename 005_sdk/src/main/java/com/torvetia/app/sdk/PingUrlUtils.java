package com.torvetia.app.sdk;

import java.util.Map;

/**
 * Edits tilde-separated payload fields of the form key,value and ampersand query parameters in
 * place, using plain string search. Each helper returns the payload unchanged when its key is
 * absent.
 */
class PingUrlUtils
{
	private static final String COMMA = ",";
	private static final String END_MARKER = "~~";
	private static final String RETRY_KEY = "retry";
	private static final String RETRY_REASON_KEY = "retryreason";
	private final static String PARAM_SEPARATOR = "&";
	private final static String EQUALS = "=";
	private final static String C62_KEY = "c62";
	private final static String VTOFF_KEY = "vtoff";
	private final static String RND_KEY = "rnd";

	/**
	 * e.g. ~c1^inst8635~c2^deviceid~retry,1~c62,1~vtoff,395859~rnd,1496265983233 ---> e.g.<br/>
	 * retry,1
	 */
	static String incrementRetryCount(String payload, Map<Long, Integer> retryCounts, Long recordId)
	{
		String newPayload = payload; // The same payload by default

		// Replace "retry,xxx" where XXX is the current iteration count
		String retryKey = RETRY_KEY + COMMA;
		if (payload != null && payload.contains(retryKey))
		{
			// locate retry,xxx in the payload
			String retryKeyPlusValues = payload.substring(payload.lastIndexOf(retryKey));
			// check to see if the retry,xxx is terminate by tilde pair
			if (retryKeyPlusValues.contains(END_MARKER))
			{
				int tildePairStart = retryKeyPlusValues.indexOf(END_MARKER);
				retryKeyPlusValues = retryKeyPlusValues.substring(0, tildePairStart);
			}

			// split retry,xxx
			String[] kv = retryKeyPlusValues.split(COMMA);
			// increment the iteration count
			int iterationCount = 1; // default to 1 if retry is not yet existing in the payload
			if (kv.length == 2)
			{
				// Throws NumberFormatException when the value is not an integer. If there is no
				// value or more than one comma, the count resets to 1.
				iterationCount = Integer.parseInt(kv[1]);
				iterationCount++;
			}

			// put the new iteration count to the retryCounts
			if (retryCounts != null)
			{
				Integer v = retryCounts.get(recordId);
				if (v != null)
				{
					// An existing entry takes the count parsed from the payload, not the map value
					// plus one.
					v = Integer.valueOf(iterationCount);
					retryCounts.put(recordId, v);
				} else
				{
					retryCounts.put(recordId, 1); // init with 1
				}
			}

			// update the payload with the new iterationCount
			newPayload = payload.replace(retryKeyPlusValues, retryKey + iterationCount);
		} else
		{
			// No retry,xxx in the payload: only the stored iteration count is incremented

			if (retryCounts != null)
			{
				Integer v = retryCounts.get(recordId);
				if (v != null)
				{
					v = v + 1;
					retryCounts.put(recordId, v);
				} else
				{
					retryCounts.put(recordId, 1); // init with 1
				}
			}
		}
		return newPayload;
	}

	/**
	 * e.g. ~c1^inst8635~c2^deviceid~retryreason,404~c62,1~vtoff,395859~rnd,1496265983233 ---> e.g.<br/>
	 * retryreason,404
	 */
	static String setRetryReason(String payload, String statusCode)
	{
		String newPayload = payload; // The same payload by default

		// Replace "retryreason,xxx" where XXX is the status code
		String retryReasonKey = RETRY_REASON_KEY + COMMA;
		if (payload != null && payload.contains(retryReasonKey))
		{
			// locate retryReason,xxx in the payload
			String retryReasonKeyPlusValues = payload.substring(payload.lastIndexOf(retryReasonKey));
			// check to see if the retryreason,xxx is terminate by tilde pair
			if (retryReasonKeyPlusValues.contains(END_MARKER))
			{
				int tildePairStart = retryReasonKeyPlusValues.indexOf(END_MARKER);
				retryReasonKeyPlusValues = retryReasonKeyPlusValues.substring(0, tildePairStart);
			}

			// update the payload with the new retryReason string
			newPayload = payload.replace(retryReasonKeyPlusValues, retryReasonKey + statusCode);
		}
		return newPayload;
	}

	/**
	 * e.g. ~c1^inst8635~c2^deviceid~retryreason,404~c62,1~vtoff,395859~rnd,1496265983233<br/>
	 * e.g. ~c1^inst8635~c2^deviceid~c62,1~vtoff,395859~rnd,1496265983233 <br/>
	 * ---> e.g.<br/>
	 * retryreason,404
	 */
	static boolean hasValidRetryReason(String payload)
	{
		boolean hasRetryReason = false;

		// Look for "retryReason,xxx" where XXX is the status code
		String retryReasonKey = RETRY_REASON_KEY + COMMA;
		if (payload != null && payload.contains(retryReasonKey))
		{
			// locate retryReason,xxx in the payload
			String retryReasonKeyPlusValues = payload.substring(payload.lastIndexOf(retryReasonKey));
			// only a retryreason,xxx terminated by a tilde pair counts
			if (retryReasonKeyPlusValues.contains(END_MARKER))
			{
				int tildePairStart = retryReasonKeyPlusValues.indexOf(END_MARKER);
				retryReasonKeyPlusValues = retryReasonKeyPlusValues.substring(0, tildePairStart);

				// if it has exactly 2 values (key + value)
				if (retryReasonKeyPlusValues.contains(COMMA))
				{
					String[] kvs = retryReasonKeyPlusValues.split(COMMA);
					if (kvs.length == 2)
					{
						hasRetryReason = true;
					}
				}
			}

		}
		return hasRetryReason;
	}

	/**
	 * Remove stale parameters such as c62, rnd, vtoff
	 */
	static String stripVolatileParams(String payload)
	{
		String newPayload = payload; // The same payload by default

		// Reset the c62 value to the default send time
		String c62Key = PARAM_SEPARATOR + C62_KEY + EQUALS;
		if (newPayload != null && newPayload.contains(c62Key))
		{
			// The substring is taken from the original payload, not the partly edited one. If an
			// earlier step changed that text, replace finds no match and nothing changes.
			String c62KeyPlusValues = payload.substring(payload.lastIndexOf(c62Key));
			int nextAmpIndex;

			// Three or more pieces means another parameter follows, so the segment is cut before
			// the next '&'. For example, "&c62=5&x=1" gives "&c62=5".
			if (c62KeyPlusValues.split(PARAM_SEPARATOR).length >= 3)
			{
				nextAmpIndex = c62KeyPlusValues.indexOf(PARAM_SEPARATOR, c62KeyPlusValues.indexOf(PARAM_SEPARATOR) + 1);
				c62KeyPlusValues = c62KeyPlusValues.substring(0, nextAmpIndex);
			}

			String[] kv = c62KeyPlusValues.split(COMMA);
			if (kv.length == 2)
			{
				// "&c62=a,b" becomes "&c62=a,DEFAULTSENDTIME". A value without a comma only gets a
				// trailing comma, so "&c62=5" becomes "&c62=5,".
				String c62Value = kv[0] + COMMA + "DEFAULTSENDTIME";
				newPayload = newPayload.replace(c62KeyPlusValues, c62Value);
			} else
			{
				newPayload = newPayload.replace(c62KeyPlusValues, kv[0] + COMMA);
			}
		}

		// Remove the &vtoff= parameter
		String vtoffKey = PARAM_SEPARATOR + VTOFF_KEY + EQUALS;
		if (newPayload != null && newPayload.contains(vtoffKey))
		{
			String vtoffKeyPlusValues = payload.substring(payload.lastIndexOf(vtoffKey));
			int nextAmpIndex;

			if (vtoffKeyPlusValues.split(PARAM_SEPARATOR).length >= 3)
			{
				nextAmpIndex = vtoffKeyPlusValues.indexOf(PARAM_SEPARATOR, vtoffKeyPlusValues.indexOf(PARAM_SEPARATOR) + 1);
				vtoffKeyPlusValues = vtoffKeyPlusValues.substring(0, nextAmpIndex);
			}

			// Drops the whole "&vtoff=..." segment, including its leading '&'.
			newPayload = newPayload.replace(vtoffKeyPlusValues, "");
		}

		// Remove the &rnd= parameter
		String rndKey = PARAM_SEPARATOR + RND_KEY + EQUALS;
		if (newPayload != null && newPayload.contains(rndKey))
		{
			String rndKeyPlusValues = payload.substring(payload.lastIndexOf(rndKey));
			int nextAmpIndex;

			if (rndKeyPlusValues.split(PARAM_SEPARATOR).length >= 3)
			{
				nextAmpIndex = rndKeyPlusValues.indexOf(PARAM_SEPARATOR, rndKeyPlusValues.indexOf(PARAM_SEPARATOR) + 1);
				rndKeyPlusValues = rndKeyPlusValues.substring(0, nextAmpIndex);
			}

			newPayload = newPayload.replace(rndKeyPlusValues, "");
		}

		return newPayload;
	}
}
