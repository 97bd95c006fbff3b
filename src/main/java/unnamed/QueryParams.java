/*
 * The defaults ask for the first page of 20 messages, with descending off.
 */
package unnamed;

/// One page of history: times in seconds, pages counted from 1
public class QueryParams {
    public long startTime;
    public long endTime;
    public int pageNumber = 1;
    public int pageSize = 20;
    public boolean descending;
}
