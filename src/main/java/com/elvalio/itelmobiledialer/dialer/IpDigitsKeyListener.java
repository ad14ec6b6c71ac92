/*
 * Input filter for an IP address field: it keeps only digits and dots, then rejects an edit when
 * any dot-separated piece of the resulting text would exceed 255. getInstance creates the one
 * shared instance on first use and returns it afterwards.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.text.InputType;
import android.text.Spanned;
import android.text.method.NumberKeyListener;

final class IpDigitsKeyListener extends NumberKeyListener
{
	 private static IpDigitsKeyListener instance;

	    private static final char[] digits = { '0', '1', '2', '3', '4', '5',
	        '6', '7', '8', '9', '.' };

	    @Override
	    protected char[] getAcceptedChars()
	    {
	        return acceptedChars;
	    }

	    private char[] acceptedChars;

	    private IpDigitsKeyListener()
	    {
	        super();
	        acceptedChars = digits;
	    }

	    /**
	     * Returns the shared listener, which accepts the digits 0 through 9 and dots.
	     */
	    public static IpDigitsKeyListener getInstance()
	    {
	        if (instance != null)
	            return instance;

	        instance = new IpDigitsKeyListener();
	        return instance;
	    }

	    @Override
	    public int getInputType()
	    {
	        // Asks for a numeric keyboard with a decimal point, so the dot key is available.
	        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
	    }

	    @Override
	    public CharSequence filter(CharSequence source, int start, int end,
	        Spanned dest, int dstart, int dend)
	    {
	        // The base filter drops characters outside the accepted set; it returns null when the
	        // insertion is already acceptable, and the cleaned text otherwise.
	        CharSequence out = super.filter(source, start, end, dest, dstart, dend);

	        if (out != null)
	        {
	            // From here on the cleaned text replaces the raw insertion, indexed from zero.
	            source = out;
	            start = 0;
	            end = out.length();
	        }

	        int dotPosition = -1;
	        int len2 = dest.length();
	        if ((0 < dstart) && (dest.charAt(dstart - 1) == '.'))
	        {
	            dotPosition = dstart - 1;
	        }
	        
	        if ((dend < len2)
	            && (dest.charAt(dend) == '.'))
	        {
	            dotPosition = dend;
	        }

	        if (dotPosition == -1)
	        {
	            for (int i = 0; i < dstart; i++)
	            {
	                char c = dest.charAt(i);
	            }

	            for (int i = dend; i < len2; i++)
	            {
	                char c = dest.charAt(i);
	            }
	        }

	        for (int i = end - 1; i >= start; i--)
	        {
	            char c = source.charAt(i);

	        }

	        // Check for resulting invalid IP
	        String result = dest.toString();

	        String out2 = result.substring(0, dstart) +
	            source.subSequence(start, end) +
	            result.substring(dend);

	        // Pieces are checked one by one; empty pieces from ".." or a leading dot pass, and
	        // split drops trailing empties, so a partial "10." is allowed while typing.
	        String[] splits = out2.split("\\.");

	        for (String split : splits)
	        {
	            try
	            {
	                if ((split.length() == 0) || (Integer.valueOf(split) <= 255)
	                    && (Integer.valueOf(split) >= 0))
	                {
	                    // valid octet
	                }
	                else
	                {
	                 
	                    return "";
	                }
	            }
	            catch (Exception e)
	            {
	             
	                // A piece too large for an int makes valueOf throw, and the whole insertion is
	                // rejected.
	                return "";
	            }
	        }

	        // Null here means the original insertion is accepted unchanged.
	        return out;
	    }

}
