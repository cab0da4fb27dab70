/*
 * Normalises a time from a query condition: it tries HH:mm:ss strictly, then HH:mm, outputs
 * HH:mm:ss, and throws an ERPException warning otherwise.
 */
package dravedor.erp.gotmodel.query;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 把查询条件中的时间（HH:mm:ss或HH:mm）转为HH:mm:ss；空值（空串或''）返回空串
 */
public class QueryTimeParser
{
    private static final QueryTimeParser timeParser = new QueryTimeParser();

    public static QueryTimeParser getTimeParser()
    {
        return timeParser;
    }

    public String parser(String value)
    {
        String text = value.trim();
        if ("".equals(text) || "''".equals(text))
            return "";
        // Reuses QueryDateParser.parse for strict matching of the whole string.
        Date time = QueryDateParser.parse(text, "HH:mm:ss");
        if (time == null)
            time = QueryDateParser.parse(text, "HH:mm");
        if (time == null)
            throw new ERPException(ERPExceptionType.WARN, "时间格式错误：" + value);
        // Example: "14:30" matches HH:mm and becomes "14:30:00".
        return new SimpleDateFormat("HH:mm:ss").format(time);
    }
}
