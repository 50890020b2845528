/*
 * Wraps a native result record held as a raw pointer, and reads its rank, docid, rsv, title,
 * snippet and document name through static calls in AntelopeJNI. delete frees the native memory
 * only if this wrapper owns it, then zeroes the pointer. finalize calls delete as a fallback.
 */
package au.com.dalvetra.antelope.jni;

public class ATIRE_API_result {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  protected ATIRE_API_result(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  /**
   * Synchronized, and a second call does nothing: once the pointer is zero, neither finalize nor
   * another thread can free the same memory again.
   */
  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        AntelopeJNI.delete_ATIRE_API_result(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public int getRank() {
    return AntelopeJNI.ATIRE_API_result_rank_get(swigCPtr, this);
  }

  public int getDocid() {
    return AntelopeJNI.ATIRE_API_result_docid_get(swigCPtr, this);
  }

  public float getRsv() {
    return AntelopeJNI.ATIRE_API_result_rsv_get(swigCPtr, this);
  }

  public String getTitle() {
    return AntelopeJNI.ATIRE_API_result_title_get(swigCPtr, this);
  }

  public String getSnippet() {
    return AntelopeJNI.ATIRE_API_result_snippet_get(swigCPtr, this);
  }

  public String getDocument_name() {
    return AntelopeJNI.ATIRE_API_result_document_name_get(swigCPtr, this);
  }

  public final static int MAX_TITLE_LENGTH = AntelopeJNI.ATIRE_API_result_MAX_TITLE_LENGTH_get();
}
