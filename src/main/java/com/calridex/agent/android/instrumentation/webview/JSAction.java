/*
 * Carries one JavaScript error captured in a web view and writes it into a positional JSON array.
 * The array combines the error's message, line, column, description and source URL with the
 * request URL, params and method held by JSActionSuper. populate() sets all six of its own fields
 * in one call. The url field is kept for its getter but is not written to the array.
 */
package com.calridex.agent.android.instrumentation.webview;

import com.calridex.agent.android.logging.ALog;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

public class JSAction extends JSActionSuper
{
    private String message;
    private int line;
    private int column;
    private String description;
    private String sourceUrl;
    private String url;
    
    public void populate(String message, int line, int column, String description, String sourceUrl, String url)
    {
        this.message = message;
        this.line = line;
        this.column = column;
        this.description = description;
        this.sourceUrl = sourceUrl;
        this.url = url;
    }
    
    public String getMessage()
    {
        return message;
    }
    
    public void setMessage(String message)
    {
        this.message = message;
    }
    
    public int getLine()
    {
        return line;
    }

    public void setLine(int line)
    {
        this.line = line;
    }

    public int getColumn()
    {
        return column;
    }

    public void setColumn(int column)
    {
        this.column = column;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getSourceUrl()
    {
        return sourceUrl;
    }

    public void setSourceUrl(String sourceUrl)
    {
        this.sourceUrl = sourceUrl;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }
    
    /**
     * Element order: request URL, params, method ordinal, message, line, column, description,
     * source. String fields go through toJsonPrimitive, so null becomes "". Any exception, such as
     * a null requestMethod, is logged and the array built so far is returned, so it can then hold
     * fewer than eight elements.
     */
    @Override
    public JsonArray asJsonArray()
    {
        JsonArray jsArray = new JsonArray();
        try
        {
            jsArray.add(toJsonPrimitive(requestUrl));
            jsArray.add(toJsonPrimitive(formattedUrlParams));
            jsArray.add(new JsonPrimitive(requestMethod.ordinal()));
            jsArray.add(toJsonPrimitive(message));
            jsArray.add(new JsonPrimitive(line));
            jsArray.add(new JsonPrimitive(column));
            jsArray.add(toJsonPrimitive(description));
            // A source equal to the request URL is written as "#" rather than repeating the URL.
            if (requestUrl != null && requestUrl.equals(sourceUrl))
            {
                jsArray.add(toJsonPrimitive("#"));
            }
            else
            {
                jsArray.add(toJsonPrimitive(sourceUrl));
            }
        }
        catch (Exception e)
        {
            ALog.webview("JsError asJsonArray occur an error", e);
        }
        return jsArray;
    }
    
    @Override
    public String toString()
    {
        return "JsError [requestUrl=" + requestUrl + ", formattedUrlParams="
                + formattedUrlParams + ", requestMethod=" + requestMethod
                + ", message=" + message + ", line=" + line + ", column="
                + column + ", description=" + description + ", sourceUrl="
                + sourceUrl + "]";
    }
    
}
