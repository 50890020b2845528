/*
 * Declares the native entry points behind the Java wrappers. Server functions create the server,
 * set it up, run searches, and step through results and terms. The rest read result fields and a
 * global error code. Each per-object function takes the raw native pointer as a long, together
 * with its Java wrapper object. Calls that create or fetch objects return new raw pointers as
 * longs. Any call throws UnsatisfiedLinkError unless a native library binding these names has been
 * loaded first.
 */
package au.com.dalvetra.antelope.jni;

public class AntelopeJNI {
  /**
   * Returns the address of a newly created native server; pass it to delete_ATIRE_API_server to
   * release it.
   */
  public final static native long new_ATIRE_API_server();
  public final static native void delete_ATIRE_API_server(long jarg1);
  public final static native void ATIRE_API_server_initialize(long jarg1, ATIRE_API_server jarg1_);
  public final static native void ATIRE_API_server_process_command(long jarg1, ATIRE_API_server jarg1_);
  public final static native void ATIRE_API_server_insert_command(long jarg1, ATIRE_API_server jarg1_, String jarg2);
  public final static native int ATIRE_API_server_search__SWIG_0(long jarg1, ATIRE_API_server jarg1_, String jarg2);
  /**
   * Returns the current result as a raw native pointer, the kind of value ATIRE_API_result wraps.
   */
  public final static native long ATIRE_API_server_get_result(long jarg1, ATIRE_API_server jarg1_);
  public final static native int ATIRE_API_server_next_result(long jarg1, ATIRE_API_server jarg1_);
  public final static native String ATIRE_API_server_get_document(long jarg1, ATIRE_API_server jarg1_, int jarg2);
  /**
   * Both term calls return raw native pointers as longs rather than Java objects.
   */
  public final static native long ATIRE_API_server_list_term__SWIG_0(long jarg1, ATIRE_API_server jarg1_, String jarg2, int jarg3);
  public final static native long ATIRE_API_server_next_term__SWIG_1(long jarg1, ATIRE_API_server jarg1_);
  public final static native long ATIRE_API_server_get_search_time(long jarg1, ATIRE_API_server jarg1_);
  public final static native void ATIRE_API_server_set_params__SWIG_1(long jarg1, ATIRE_API_server jarg1_, String jarg2);
  public final static native void ATIRE_API_server_goto_result(long jarg1, ATIRE_API_server jarg1_, int jarg2);
  public final static native void ATIRE_API_server_set_outchannel(long jarg1, ATIRE_API_server jarg1_, int jarg2);
  public final static native String ATIRE_API_server_get_outchannel_content(long jarg1, ATIRE_API_server jarg1_);
  public final static native void ATIRE_API_server_finish(long jarg1, ATIRE_API_server jarg1_);
  public final static native void ATIRE_API_server_start(long jarg1, ATIRE_API_server jarg1_);
  /**
   * Frees a native result; ATIRE_API_result.delete calls this only for pointers that wrapper owns.
   */
  public final static native void delete_ATIRE_API_result(long jarg1);
  public final static native int ATIRE_API_result_rank_get(long jarg1, ATIRE_API_result jarg1_);
  public final static native int ATIRE_API_result_docid_get(long jarg1, ATIRE_API_result jarg1_);
  public final static native float ATIRE_API_result_rsv_get(long jarg1, ATIRE_API_result jarg1_);
  public final static native String ATIRE_API_result_title_get(long jarg1, ATIRE_API_result jarg1_);
  public final static native String ATIRE_API_result_snippet_get(long jarg1, ATIRE_API_result jarg1_);
  public final static native String ATIRE_API_result_document_name_get(long jarg1, ATIRE_API_result jarg1_);
  /**
   * Read once, when ATIRE_API_result sets up its MAX_TITLE_LENGTH constant.
   */
  public final static native int ATIRE_API_result_MAX_TITLE_LENGTH_get();
  public final static native int ANT_error_code_get();
}
