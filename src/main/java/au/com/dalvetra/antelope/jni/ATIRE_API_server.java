package au.com.dalvetra.antelope.jni;

public class ATIRE_API_server {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected ATIRE_API_server(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public ATIRE_API_server() {
    this(AntelopeJNI.new_ATIRE_API_server(), true);
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        AntelopeJNI.delete_ATIRE_API_server(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void initialize() {
    AntelopeJNI.ATIRE_API_server_initialize(swigCPtr, this);
  }

  public void process_command() {
    AntelopeJNI.ATIRE_API_server_process_command(swigCPtr, this);
  }

  public void insert_command(String command) {
    AntelopeJNI.ATIRE_API_server_insert_command(swigCPtr, this, command);
  }

  public int search(String query) {
    return AntelopeJNI.ATIRE_API_server_search__SWIG_0(swigCPtr, this, query);
  }

  /**
   * The result at the current position, or null past the last one. The native copy belongs to
   * the returned wrapper.
   */
  public ATIRE_API_result get_result() {
    return wrap(AntelopeJNI.ATIRE_API_server_get_result(swigCPtr, this));
  }

  public int next_result() {
    return AntelopeJNI.ATIRE_API_server_next_result(swigCPtr, this);
  }

  public String get_document(int docid) {
    return AntelopeJNI.ATIRE_API_server_get_document(swigCPtr, this, docid);
  }

  /**
   * The first document listed for the query in the given mode, or null; next_term gives the rest.
   */
  public ATIRE_API_result list_term(String query, int mode) {
    return wrap(AntelopeJNI.ATIRE_API_server_list_term__SWIG_0(swigCPtr, this, query, mode));
  }

  public ATIRE_API_result next_term() {
    return wrap(AntelopeJNI.ATIRE_API_server_next_term__SWIG_1(swigCPtr, this));
  }

  public void set_params(String params) {
    AntelopeJNI.ATIRE_API_server_set_params__SWIG_1(swigCPtr, this, params);
  }

  public void goto_result(int position) {
    AntelopeJNI.ATIRE_API_server_goto_result(swigCPtr, this, position);
  }

  public void finish() {
    AntelopeJNI.ATIRE_API_server_finish(swigCPtr, this);
  }

  public void start() {
    AntelopeJNI.ATIRE_API_server_start(swigCPtr, this);
  }

  private static ATIRE_API_result wrap(long cPtr) {
    return (cPtr == 0) ? null : new ATIRE_API_result(cPtr, true);
  }
}
