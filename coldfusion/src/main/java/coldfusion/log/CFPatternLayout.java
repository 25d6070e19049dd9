/*
 * Extends PatternLayout in three ways. Its parser adds a %a converter that reads the event's MDC,
 * getHeader returns a header that setHeader can replace, and ignoresThrowable follows
 * enableThrowables.
 */
package coldfusion.log;

import coldfusion.org.apache.log4j.PatternLayout;
import coldfusion.org.apache.log4j.helpers.PatternConverter;
import coldfusion.org.apache.log4j.helpers.PatternParser;
import coldfusion.org.apache.log4j.spi.LoggingEvent;

/**
 * The log file layout: a PatternLayout whose %a writes the event's application name, quoted,
 * from the MDC key "application" (nothing when there is none), with a header line naming the
 * columns.
 */
public class CFPatternLayout extends PatternLayout {
    /**
     * LINE_SEP ends the header, so the first event of a new file begins on its own line.
     */
    private String header = "\"Severity\",\"ThreadID\",\"Date\",\"Time\",\"Application\",\"Message\"" + LINE_SEP;
    private boolean throwables = false;

    public CFPatternLayout(String pattern) {
        super(pattern);
    }

    @Override
    protected PatternParser createPatternParser(String pattern) {
        // PatternLayout calls this from its constructor, before this class's fields are
        // initialised, so the parser must not use them.
        return new PatternParser(pattern) {
            @Override
            protected void finalizeConverter(char c) {
                if (c != 'a') {
                    super.finalizeConverter(c);
                    return;
                }
                addConverter(new PatternConverter(formattingInfo) {
                    @Override
                    protected String convert(LoggingEvent event) {
                        Object application = event.getMDC("application");
                        // An application shop gives "shop" with its quotes. No application gives
                        // an empty field, so the CSV line shows two adjacent commas.
                        return application == null ? "" : "\"" + application + "\"";
                    }
                });
            }
        };
    }

    @Override
    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    /**
     * With true, the appender writes the stack trace of an event's throwable after its line.
     */
    public void enableThrowables(boolean enable) {
        throwables = enable;
    }

    @Override
    public boolean ignoresThrowable() {
        return throwables;
    }
}
