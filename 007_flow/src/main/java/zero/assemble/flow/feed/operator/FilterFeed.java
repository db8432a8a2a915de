package zero.assemble.flow.feed.operator;

import java.util.Map;

import zero.assemble.flow.xml.operator.Filter;
import zero.core.context.GlobalContext;

/**
 * Turns feed keywords into an XPath condition and delegates to the generic filter over atom
 * entries.
 */
public class FilterFeed extends Filter
{
	/**
	* Filters the feed entries by the 'condition' and 'keywords' attributes.
	* @throws Exception
	* @see #onFilterActivity()
	*/
	@SuppressWarnings("unchecked")
	public void onFilterFeedActivity() throws Exception
	{
		Map<String, Object> atts = (Map<String, Object>)GlobalContext.zget("/event/attributes");
		// The attribute map is changed in place, overriding any select given by the caller.
		atts.put("select", "//atom:entry");
		String condition = (String)GlobalContext.zget("/event/attributes#condition");
		String keywords = (String)GlobalContext.zget("/event/attributes#keywords");

		atts.put("condition", FilterFeed.generateFilterCondition(keywords, condition));
        GlobalContext.zput("/event/attributes", atts);
		super.onFilterActivity();
		GlobalContext.zput("/event/resultContentType", "application/atom+xml");
	}

    /**
     * Keywords and condition are joined with and; with neither, it throws. Empty keywords give an
     * empty string, not null; with a condition, the condition alone is used.
     */
    public static String generateFilterCondition(String keywords, String condition)
    {
        String tempCondition = processKeyWords(keywords);
        String finalCondition = null;
        if((condition != null) && (tempCondition == null || tempCondition.length() == 0))
        {
           finalCondition = condition;
        }
        else if(condition == null &&  tempCondition != null)
        {
            finalCondition = tempCondition;
        }
        else if((condition != null) && (tempCondition != null))
        {
            // For example keywords "a" and condition "x" give "(…'a'…) and x".
            finalCondition =  "(" + tempCondition + ")" + " and " + condition;
        }
        else if((condition == null) && (tempCondition == null))
        {
            throw new RuntimeException("A 'condition' attribute or a 'keywords' attribute must be provided in filterFeed activity!");
        }
        return finalCondition;
    }
	
	/**encode string as an XPath string expression, using concat() when it holds both quote kinds
	 * @param input the input string
	 * @return the XPath expression for the string
	 */
	private static String encodeString(String input)
	{
		if (input.indexOf('\'') < 0)
		{
			return "'" + input + "'";
		}
		if (input.indexOf('"') < 0)
		{
			return "\"" + input + "\"";
		}
		int len = input.length();
		StringBuilder buf = new StringBuilder("concat('");
		for (int i = 0; i < len; i++)
		{
			char ch = input.charAt(i);
			if (ch == '\'')
			{
				buf.append("', \"'\", '");
			}
			else
			{
				buf.append(ch);
			}
		}
		buf.append("')");
		return buf.toString();
	}
	
	/**Generate XPath condition string from a KeyWords String Array
	 * @param keywordsArray the keywords
	 * @return the XPath condition matching any keyword
	 */
	public static  String generateXPathFromKeywords(String[] keywordsArray)
	{
		StringBuilder condition = new StringBuilder();
		for(int i = 0; i < keywordsArray.length; i ++)
		{
			// Blank keywords are skipped after trimming, so "a,,b" yields conditions for a and b
			// only.
			String keyword = keywordsArray[i].trim().toLowerCase();
			if(keyword.length() > 0)
			{
				keyword = encodeString(keyword);
				
				if(condition.length() == 0)
				{
					condition.append("zero:containsIgnoreCase(atom:title," + keyword + ")");
				}
				else
				{
					condition.append(" or zero:containsIgnoreCase(atom:title," + keyword + ")");
				}
				// Each keyword matches title, author, content or summary, all joined with or.
				condition.append(" or zero:containsIgnoreCase(atom:author," + keyword + ")");
				condition.append(" or zero:containsIgnoreCase(atom:content," + keyword + ")");
				condition.append(" or zero:containsIgnoreCase(atom:summary," + keyword + ")");
			}
		}
		return condition.toString();
	}
	
	private static String processKeyWords(String keywords)
	{
		if(keywords != null)
		{
			String[] keywordsArray = keywords.split(",");
			return generateXPathFromKeywords(keywordsArray);
		}
		else
		{
			return null;
		}
	}
}
