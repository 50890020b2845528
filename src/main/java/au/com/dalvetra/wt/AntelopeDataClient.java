package au.com.dalvetra.wt;

/**
 * To communicate with Antelope
 *
 */
public interface AntelopeDataClient {
}
