/*
 * Normalises a date from a query condition. It tries yyyy-MM-dd strictly, then yyyyMMdd, and
 * formats the match as yyyy-MM-dd; when neither pattern fits it throws an ERPException warning.
 * One shared instance is exposed through getDateParser.
 */
package dravedor.erp.gotmodel.query;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 把查询条件中的日期（yyyy-MM-dd或yyyyMMdd）转为yyyy-MM-dd；空值（空串或''）返回空串
 */
public class QueryDateParser
{
    private static final QueryDateParser dateParser = new QueryDateParser();

    public static QueryDateParser getDateParser()
    {
        return dateParser;
    }

    public String parser(String value)
    {
        // value must not be null; surrounding spaces are ignored.
        String text = value.trim();
        if ("".equals(text) || "''".equals(text))
            return "";
        // Example: eight digits without dashes fail the first pattern, then match yyyyMMdd and
        // come back with dashes.
        Date date = parse(text, "yyyy-MM-dd");
        if (date == null)
            date = parse(text, "yyyyMMdd");
        if (date == null)
            throw new ERPException(ERPExceptionType.WARN, "日期格式错误：" + value);
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * 整个字符串符合格式时返回日期，否则返回null
     */
    static Date parse(String text, String pattern)
    {
        // A new format is created on each call, so the shared parser keeps no SimpleDateFormat
        // state between calls.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Non-lenient, so an out-of-range part such as month 13 is rejected rather than rolled
        // over.
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        // Requiring the position to reach the end rejects trailing text, which parse would
        // otherwise ignore.
        return position.getIndex() == text.length() ? date : null;
    }
}
