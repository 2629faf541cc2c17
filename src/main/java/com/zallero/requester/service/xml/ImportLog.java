/*
 * Gathers timestamped import messages in memory so they can be written out as a log file, and can
 * mirror them to an SLF4J logger. Every entry passes through addMessage(String), which adds the
 * current time and a CRLF. Entries pile up in one StringBuilder until cleanLog empties it. logInfo
 * and logError format a message twice: with String.format for this log, and with %s/%d/%b turned
 * into {} for the logger.
 */
package com.zallero.requester.service.xml;

import com.zallero.requester.model.Chain;
import com.google.common.base.Joiner;
import com.dorsadex.scope.ThreadScoped;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Store imported results into log file. Reference field for log file is stored in ProjectImportResults object
 */
@Component
@ThreadScoped
public class ImportLog {
    private static final Logger logger = LoggerFactory.getLogger(ImportLog.class);
    private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");

    private final StringBuilder builder = new StringBuilder();
    private String name = "package-import";

    public void addMessage(String format, Object... args) {
        String msg = String.format(format, args);
        addMessage(msg);
    }

    public void addErrorMessage(String format, Object... args) {
        int n = args.length;
        Throwable e = null;
        // A trailing Throwable is removed before formatting and its stack trace is appended
        // afterwards. For ("Failed %s", "x", ex) the format sees only "x", giving "Failed x"
        // followed directly by the trace.
        if (n > 0 && args[n - 1] instanceof Throwable) {
            e = (Throwable) args[n - 1];
            args = Arrays.copyOfRange(args, 0, n - 1);
        }

        String msg = String.format(format, args);
        if (e != null) {
            msg += ExceptionUtils.getStackTrace(e);
        }

        addMessage(msg);
    }

    public void addMessage(String message) {
        String timestamp = DATE_FORMAT.format(new Date());
        // Each entry is "<timestamp> <message>" plus CRLF. A stack trace keeps its own line breaks
        // inside that one entry.
        builder.append(timestamp).append(' ').append(message).append('\r').append('\n');
    }

    public byte[] getBinaryContent() {
        return builder.toString().getBytes();
    }

    public void cleanLog() {
        builder.setLength(0);
    }

    public static String getObjectDescriptionForLog(Object object) {
        // Hibernate.getClass unwraps a proxy so the real entity name is shown. Properties that
        // can't be read are skipped, and a failed read is logged and left out. For example, an
        // object with readable uuid and name yields "Answer[uuid=…;name=…]".
        String res = Hibernate.getClass(object).getSimpleName();
        List<String> fields = Arrays.asList("uuid", "name", "title", "answerCode");
        List<String> fieldParts = new ArrayList<String>();
        for (String field : fields) {
            if (PropertyUtils.isReadable(object, field)) {
                try {
                    String msg = field + "=" + PropertyUtils.getProperty(object, field);
                    fieldParts.add(msg);
                } catch (Exception e) {
                    logger.error("Failed to retrieve property '{}' value on {}", field, object, e);
                }
            }
        }
        if (object instanceof Chain) {
            Chain chain = (Chain) object;
            fieldParts.add("chainUuid=" + chain.getVersion().getChainUuid());
            fieldParts.add("versionUuid=" + chain.getVersion().getVersionUuid());
        }
        return res + "[" + Joiner.on(';').join(fieldParts) + "]";
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void logInfo(Logger logger, String msg, Object... args) {
        addMessage(msg, args);

        logger.info(replacePlaceholders(msg), args);
    }

    public void logError(Logger logger, String msg, Object... args) {
        addErrorMessage(msg, args);

        // When the last argument is a Throwable, it still reaches SLF4J at the end of args. SLF4J
        // treats an argument left over after the placeholders as the exception to log.
        logger.error(replacePlaceholders(msg), args);
    }

    private static String replacePlaceholders(String msg) {
        return msg.replaceAll("(%s|%d|%b)", "{}");
    }
}
