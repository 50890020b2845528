package au.com.dalvetra.wiki.offline;

/** 
 * 
 * This file defines constants used in offline mode
 * 
 */
public interface Constants extends au.com.dalvetra.wt.Constants{
	
	int database_version_1 = 1;
	
	int database_version_2 = 2;
	
	public static final String DATA_DOC_LIST_FILE = "DATA_WT_DOC_LIST_FILE";

	public static final String DATA_INDEX_FILE = "DATA_WT_INDEX_FILE";
	
	/**
	 * Message id; keep it distinct from other ids handled by the same receiver.
	 */
	public static final int MESSAGE_DU_START = 6544;
}
