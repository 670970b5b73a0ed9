package com.zenvenix;

/**
 
    Constants used in methods of the ObjectStore API
    
 **/
public interface ObjectStoreConstants
{                 
  /*----------------------------------------------------------------------
                      Constants for identification of the product.
   ----------------------------------------------------------------------*/

  /**
   * <p>
   * PSE system
   * </p>
   * 
  **/
  static final int PSE = 1;

  /**
   * <p>
   * PSE Pro system
   * </p>
   *
  **/
  static final int PSE_PRO = 2;
  
  /**
   * <p>
   * ObjectStore system
   * </p>
   *
  **/
  static final int OBJECTSTORE = 3;

  /**
   * <p>
   * OSSE
   * </p>
   *
  **/
  static final int OBJECTSTORE_NET = 4;



  /*----------------------------------------------------------------------
                      Retention modes for evicting objects.
   ----------------------------------------------------------------------*/

  /**
   * <p>
   * Keep stale
   * </p>
   * 
  **/
  static final int RETAIN_STALE = 1;

  /**
   * <p>
   * Make hollow
   * </p>
   * 
  **/
  static final int RETAIN_HOLLOW = 2;

  /**
   * <p>
   * Keep R/O
   * </p>
   * 
  **/
  static final int RETAIN_READONLY = 3;

  /**
   * Keep updates
   */
  static final int RETAIN_UPDATE = 4;
  
  /**
   * Keep transient updates
   */
  static final int RETAIN_TRANSIENT = 5;



  /*----------------------------------------------------------------------
                      Bit masks for file and directory modes.
   ----------------------------------------------------------------------*/

  static final int OWNER_READ =    0400;
  
  /**
   * Octal permission bits in the Unix style: owner is 0700, group is 0070 and other is 0007.
   */
  static final int OWNER_WRITE =   0200;
  
  static final int OWNER_EXECUTE = 0100;
  
  static final int GROUP_READ =    0040;
  
  static final int GROUP_WRITE =   0020;
  
  static final int GROUP_EXECUTE = 0010;
  
  static final int OTHER_READ =    0004;
  
  static final int OTHER_WRITE =   0002;
  
  static final int OTHER_EXECUTE = 0001;
  
  /** permission masks for all users*/
  static final int ALL_READ =    0444;
  
  /**
   * ALL_WRITE is the OR of the three write bits: 0200 | 0020 | 0002 = 0222.
   */
  static final int ALL_WRITE =   0222;
  
  /**
   * ALL_EXECUTE is the OR of the three execute bits: 0100 | 0010 | 0001 = 0111.
   */
  static final int ALL_EXECUTE = 0111;
  
  /*----------------------------------------------------------------------
                      Constants for open mode of databases
   ----------------------------------------------------------------------*/


  /** open the database for read-only access */
  static final int READONLY = 6;

  /** open the database for update */
  static final int UPDATE = 7;
 
  /** open the database for non-blocking update */
  static final int UPDATE_NON_BLOCKING = 4;
  
  /** open the database for non-blocking read-only access */
  static final int READONLY_NON_BLOCKING = 5;
 
  /** open the database for multi-version concurrency control */
  static final int MVCC = 3;

  /** open multiple databases for multi-version concurrency control */
  static final int MULTI_DB_MVCC = 10;
    
  /** default way to open databases */
  static final int DEFAULT = 8;

  /** open the database with XA support */
  static final int XA_TRANSACTION = 9;

  /** disable auto-open */
  static final int DISABLE_AUTO_OPEN = 99;

  
  /*----------------------------------------------------------------------
                    Lock timeout constant.
   ----------------------------------------------------------------------*/

  /**
   * Wait for a lock without timing out.
  **/
  public static final int WAIT_FOREVER = -1;

  /*----------------------------------------------------------------------
                      Schema installation modes.
   ----------------------------------------------------------------------*/
  
  static final int INSTALL_SCHEMA_BATCH = 1;
  
  /**
   * The install modes share the values 1 and 2 with other groups of constants, so the values alone
   * do not show which group a value belongs to.
   */
  static final int INSTALL_SCHEMA_INCREMENTAL = 2;
  

}
