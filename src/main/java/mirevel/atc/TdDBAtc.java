/*
 * Exposes database operations as named steps that return integer status codes, reading their
 * inputs from the current message context (Msg, Etf) and writing results back into it. Most
 * operations come in two forms. One uses the default DB connection. The other takes a data-source
 * name and runs through a SqlRunner obtained from the Context's SqlRunnerFactory.
 * Prepared-statement parameters are queued in the Context as PreparedSqlParser instances, and
 * getPara drains that queue, so it must run after any SQL generation that adds to it and only once
 * per statement. Commit and rollback are separate steps, so transaction boundaries follow the
 * order in which the caller runs the steps.
 */
package mirevel.atc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Named;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.ibatis.jdbc.Null;
import org.apache.ibatis.jdbc.SqlBuilder;
import org.apache.ibatis.jdbc.SqlRunner;
import org.apache.ibatis.type.JdbcType;
import org.dom4j.Element;

import mirevel.annotations.Optional;
import mirevel.atc.common.TdArgUtils;
import mirevel.atc.common.TdAtcLib;
import mirevel.context.Context;
import mirevel.db.SqlRunnerFactory;
import mirevel.db.dialect.Dialect;
import mirevel.engine.context.DB;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.engine.db.PreparedSqlParser;
import mirevel.engine.db.Sql;

/**
 * Stateless holder of static steps; the only static field is the shared empty parameter array, and
 * per-call state lives in the Context, Etf, Msg and SqlBuilder.
 */
public class TdDBAtc {
  
  /**     
    * 功能描述：执行SQL语句
    * @return  int 0-成功 -1-失败 2-未影响数据 3-违反唯一性约束
    */
   @Named("ExecSql") 
   public static int ExecSql( 
                      @Named("db") @Optional String db,
                     @Named("SqlCmd") String sqlcmd  
                      ) {
     // The affected-row count from either path is mapped after the try block, so 0 rows becomes
     // status 2 and any positive count becomes 0.
     int ret=0;
     try{
       
       // Without a data source the statement runs through DB with no bound parameters; with one,
       // the queued PreparedSqlParser values are drained by getPara and bound positionally.
       if(db == null) {
         ret= DB.execUpdate(sqlcmd);
       }else{
       SqlRunnerFactory factory = getSqlRunnerFactory();
       SqlRunner runner = factory.getSqlRunner(db);
       ret= runner.update(sqlcmd, getPara());
       }
     }catch(SQLException e){
      int errorCode = e.getErrorCode();
      // Error code -803 is the one case reported as a unique-constraint violation, as the log
      // message says; every other SQLException returns -1 without logging, and exceptions that are
      // not SQLException propagate to the caller.
      if(errorCode == -803){
        Log.error(e,"SQL[%s]执行失败,违反数据库唯一性约束[主键冲突或唯一索引冲突]!",sqlcmd);
        return 3;
      }
      return -1;
    }
     // Example: an UPDATE matching no rows gives count 0 and the step reports 2; matching 5 rows
     // reports 0.
     if(ret == 0) return 2;
     return 0;
   }
   
   /**
    * Inserts rows into TblNam. When any of GrpNam, Ignore or FldLst is given, one INSERT per
    * record element is built from the table's column metadata and run on the default connection;
    * otherwise the insert is delegated to TdAtcLib.insertTable. Error code -803 returns 3 and
    * abandons the remaining records.
    */
   @Named("InsertRecord")
   public static int InsertRecord(@Named("TblNam") String TblNam,
                    @Named("GrpNam") @Optional String GrpNam,
                    @Named("Ignore") @Optional String Ignore, 
                    @Named("FldLst") @Optional String FldLst
                    ) throws Exception {
      if(TblNam==null){
          throw new Exception("参数有误");
      }
      int ret = 0;
      String names,values;
      StringBuffer sqlSentence;
      String value,name;
      List<Element> list;
      Iterator it;
      Map.Entry entry;
      String[] refEtfFlds=null;
      int fldsNum;
      /*
       * 表名统一大写
       */
      String sqlTblRef = TblNam.toUpperCase();
      if (Log.isDebugEnabled())
          Log.debug("InsertRecord: 表名[" + sqlTblRef + "]");
      /*
       * 数据来源接口
       * 有GrpNam, Ignore, FldLst 任一参数时从报文组上取数据，否则调用数据库接口
       */  
      if(GrpNam!=null || Ignore !=null || FldLst !=null){
          // Only metadata columns can appear in the INSERT; names and values are appended in the
          // same loop over this map, so they stay aligned whatever its iteration order.
          HashMap<String, String> colsMap = DB.getTableMetaData(sqlTblRef);
          if (colsMap == null || colsMap.size()==0) {
              throw new SQLException("取表结构失败："+sqlTblRef);
          }
          if(FldLst!=null) {
              // FldLst is pipe-separated, e.g. "acct|amt" gives two entries; the escape is needed
              // because split takes a regex, and a bare | would split between every character.
              refEtfFlds = FldLst.split("\\|");
          }
          fldsNum = refEtfFlds == null ? 0 : refEtfFlds.length;
          // With no GrpNam the whole current message is one record; otherwise each child element
          // named GrpNam in upper case is a record, and an empty group inserts nothing and returns
          // 0.
          list = GrpNam == null ? Collections.singletonList(Msg.peek()) : Msg.peek().elements(GrpNam.toUpperCase());
          for(Element Record : list) {
              names=""; 
              values="";
              sqlSentence = new StringBuffer();
              it = colsMap.entrySet().iterator();
              while (it.hasNext()) {
                  entry = (Map.Entry) it.next();
                  name = (String) entry.getKey();
                  // Record fields are looked up by the upper-cased column name; a missing element
                  // yields null, and that column is left out of the INSERT.
                  value = Record.elementText(name.toUpperCase());
                  /*
                   * 若显式从Etf报文上取输入数据
                   */
                  if(fldsNum>0){
                      for(int i=0;i<fldsNum;i++){
                          if(name.equals(refEtfFlds[i].toUpperCase())){
                              value = Etf.getChildValue(name);
                              Log.info("value:" + value);
                          }
                      }
                  }
                  // Values are quoted and escaped with escapeSql, which doubles single quotes, so
                  // O'Neil becomes 'O''Neil'. Only later columns get a leading comma, so two
                  // columns give A,B and 'x','y'.
                  if (value != null) {
                      if (names.length() > 0) {
                          names += ",";
                          names += name;
                          values += ",'";
                          values += StringEscapeUtils.escapeSql(value);
                          values += "'";
                      } else {
                          names += name;
                          values += "'";
                          values += StringEscapeUtils.escapeSql(value);
                          values += "'";
                      }
                  }
              }
              sqlSentence.append("INSERT INTO ");
              sqlSentence.append(sqlTblRef);
              sqlSentence.append("(");
              sqlSentence.append(names);
              sqlSentence.append(") VALUES(");
              sqlSentence.append(values);
              sqlSentence.append(")");
              if (Log.isDebugEnabled()){
                  Log.debug("从Group上取数据, 执行Insert语句: ["
                  + sqlSentence.toString() + "]");
              }
              String sqlCmd = sqlSentence.toString();
              try{
                  int cnt=DB.execUpdate(sqlCmd);
                  // A zero count leaves ret unchanged; only the catch below assigns it, so the
                  // result is set by the last failed record, or is 0 if none failed.
                  if (cnt == 0){
                      ret = 0;     /* 正常未找到数据 */
                  }
              }catch(SQLException e){
                  int errorCode = e.getErrorCode();
                  // Returning here stops the loop, so records after the conflicting one are not
                  // inserted.
                  if(errorCode == -803){
                    Log.error(e,"SQL[%s]执行失败,违反数据库唯一性约束[主键冲突或唯一索引冲突]!",sqlCmd);
                    return 3;
                  }
                  Log.error(e,"SQL[%s]执行失败!",sqlCmd);
                  if (Log.isInfoEnabled())
                    Log.info("插表失败");
                  ret = 2;
                  /*
                   * 忽略插表失败的情况
                   */
                  if ("1".equals(Ignore)) {
                    ret = 0;
                  }
              }
          }
          
      }else {
          /*************************** 采用数据库接口 ***************************/
        ret = TdAtcLib.insertTable(sqlTblRef);
      }
      return ret;
   }
   
   
   /**
    * Same as InsertRecord but against data source db, which is required: metadata is read through
    * the runner's connection, and each INSERT runs through the factory.
    */
   @Named("InsertRecordNew")
   public static int InsertRecordNew( 
                     @Named("db") String db,
                    @Named("TblNam") String TblNam,
                    @Named("GrpNam") @Optional String GrpNam,
                    @Named("Ignore") @Optional String Ignore, 
                    @Named("FldLst") @Optional String FldLst
                    ) throws Exception {
      if(TblNam==null || db==null){
          throw new Exception("参数有误");
      }
      int ret = 0;
      String names,values;
      StringBuffer sqlSentence;
      String value,name;
      List<Element> list;
      Iterator it;
      Map.Entry entry;
      String[] refEtfFlds=null;
      int fldsNum;
      /*
       * 表名统一大写
       */
      String sqlTblRef = TblNam.toUpperCase();
      if (Log.isDebugEnabled())
          Log.debug("InsertRecord: 表名[" + sqlTblRef + "]");
      /*
       * 数据来源接口
       * 有GrpNam, Ignore, FldLst 任一参数时从报文组上取数据，否则调用数据库接口
       */  
      if(GrpNam!=null || Ignore !=null || FldLst !=null){
          // The runner and its connection are obtained once and reused for the metadata lookup and
          // for every record's INSERT.
          SqlRunnerFactory factory = getSqlRunnerFactory();
          SqlRunner runner = factory.getSqlRunner(db);
          Connection conn = factory.getConnection(runner);
          HashMap<String, String> colsMap = DB.getTableMetaData(sqlTblRef,conn);
          if (colsMap == null || colsMap.size()==0) {
              throw new SQLException("取表结构失败："+sqlTblRef);
          }
          if(FldLst!=null) {
              refEtfFlds = FldLst.split("\\|");
          }
          fldsNum = refEtfFlds == null ? 0 : refEtfFlds.length;
          list = GrpNam == null ? Collections.singletonList(Msg.peek()) : Msg.peek().elements(GrpNam.toUpperCase());
          for(Element Record : list) {
              names=""; 
              values="";
              sqlSentence = new StringBuffer();
              it = colsMap.entrySet().iterator();
              while (it.hasNext()) {
                  entry = (Map.Entry) it.next();
                  name = (String) entry.getKey();
                  value = Record.elementText(name.toUpperCase());
                  /*
                   * 若显式从Etf报文上取输入数据
                   */
                  if(fldsNum>0){
                      for(int i=0;i<fldsNum;i++){
                          if(name.equals(refEtfFlds[i].toUpperCase())){
                              value = Etf.getChildValue(name);
                              Log.info("value:" + value);
                          }
                      }
                  }
                  if (value != null) {
                      if (names.length() > 0) {
                          names += ",";
                          names += name;
                          values += ",'";
                          values += StringEscapeUtils.escapeSql(value);
                          values += "'";
                      } else {
                          names += name;
                          values += "'";
                          values += StringEscapeUtils.escapeSql(value);
                          values += "'";
                      }
                  }
              }
              sqlSentence.append("INSERT INTO ");
              sqlSentence.append(sqlTblRef);
              sqlSentence.append("(");
              sqlSentence.append(names);
              sqlSentence.append(") VALUES(");
              sqlSentence.append(values);
              sqlSentence.append(")");
              if (Log.isDebugEnabled())
                  Log.debug("从Group上取数据, 执行Insert语句: ["
                  + sqlSentence.toString() + "]");
              String sqlCmd = sqlSentence.toString();
              try{
                  // ZERO is passed because the generated INSERT holds literal values and no
                  // placeholders, so queued PreparedSqlParser entries are left in the Context.
                  int cnt=factory.update(runner, sqlCmd,ZERO );
                  if (cnt == 0){
                      ret = 0;     /* 正常未找到数据 */
                  }
              }catch(SQLException e){
                  int errorCode = e.getErrorCode();
                  if(errorCode == -803){
                    Log.error(e,"SQL[%s]执行失败,违反数据库唯一性约束[主键冲突或唯一索引冲突]!",sqlCmd);
                    return 3;
                  }
              // Here a failure other than -803 is reported only by the info line, without the SQL
              // text.
              if (Log.isInfoEnabled())
                  Log.info("插表失败");
              ret = 2;
              /*
               * 忽略插表失败的情况
               */
                  if ("1".equals(Ignore)) {
                      ret = 0;
                  }
              }
          }
          
      }else {
          /*************************** 采用数据库接口 ***************************/
        ret = TdAtcLib.insertTable(sqlTblRef,db);
      }
      return ret;
   }
   /**
    * Runs the query on the default connection and copies only the first row into Etf, ignoring
    * further rows; an empty result returns 2 and leaves Etf unchanged.
    */
   @Named("ReadRecord")
   public static int ReadRecord(@Named("SqlCmd") String sql ) throws SQLException {
       
       List<Map<String, Object>> retLst = DB.execQuery(sql);
       if (retLst.size() < 1) {
           Log.info("执行[ReadRecord] 未查到数据");
           return 2;
       }
       Map<String, Object> queryRec = retLst.get(0);
       Etf.insert2Etf(queryRec);
       return 0;
   }
    /**
     * Shared empty array, returned by getPara when nothing is queued and passed where a statement
     * has no placeholders.
     */
    private static final Object[] ZERO  = new Object[0];
   /**
    * Builds the positional parameter array from the Context's PreparedSqlParser list in list
    * order, which must match the order of ? placeholders in the statement being run.
    */
   private static Object[] getPara() throws SQLException {
       Object[] para;
       List<PreparedSqlParser> ps=Context.getListInstance(PreparedSqlParser.class);
       para =ZERO;
       if(ps!=null){
          para = new Object[ps.size()];
         for(int i = 0; i < ps.size(); i++){
            
            para[i] = ps.get(i).getPara();
            // SqlRunner rejects plain null parameters, so a null is replaced by the typed null
            // Null.STRING, which binds SQL NULL as VARCHAR.
            if (para[i] == null) para[i] = Null.STRING;
         }
         // Clearing the shared list consumes the queue, so a second call for the same statement
         // returns an empty array.
         ps.clear();
      }
       return para;
   } 
   
   
    /**
     * Like ReadRecord but on data source db, binding the queued parameters drained by getPara.
     */
    @Named("ReadRecordNew")
   public static int ReadRecordNew(@Named("db") String db,@Named("SqlCmd") String sql ) throws SQLException {
       SqlRunnerFactory factory = getSqlRunnerFactory();
       SqlRunner runner = factory.getSqlRunner(db);
       List<Map<String, Object>> retLst = runner.selectAll(sql, getPara());
       if (retLst.size() < 1) {
           Log.info("执行[ReadRecord] 未查到数据");
           return 2;
       }
       Map<String, Object> queryRec = retLst.get(0);
       Etf.insert2Etf(queryRec);
       return 0;
   }
   
   /**
    * Looks the factory up from the Context on every call; nothing is cached here.
    */
   public static SqlRunnerFactory getSqlRunnerFactory() {
     return Context.getInstance(SqlRunnerFactory.class);
   }
   
/**
 * 
 * 功能描述：更新数据库表记录
 * @param   TblNam -TableName String Y 表名
 * @param   CndSts -Condition String Y 条件语句
 * @return  int 0-成功 -1 - 失败 2-未更新数据 3-违反唯一性约束
 */
@Named("UpdateRecord")
public static int UpdateRecord(@Named("TblNam") String TblNam,
                   @Named("CndSts") String CndSts ) throws Exception {

  // A null connection makes genSql read the table metadata through the default DB connection.
  String sqlCmd = genSql(TblNam, CndSts,  null);
  Log.info("UpdateRecord SQL=[%s]", sqlCmd);
  int ret = 0;
  try {
    // This path never calls getPara, so any parameters genSql queued stay in the Context.
    if(DB.execUpdate(sqlCmd)==0) ret = 2; /* 2为未找到数据 */
    }catch(SQLException e){
      int errorCode = e.getErrorCode();
      if(errorCode == -803){
        Log.error(e,"SQL[%s]执行失败,违反数据库唯一性约束[主键冲突或唯一索引冲突]!",sqlCmd);
        return 3;
      }
    Log.error(e, "Sql[%s]执行失败", sqlCmd);
    ret = -1;
  }
  return ret;
  
}

/**
* 
* 功能描述：更新数据库表记录
* @param   db -数据源名
* @param   TblNam -TableName String Y 表名
* @param   CndSts -Condition String Y 条件语句
* @return  int 0-成功 -1 - 失败 2-未更新数据 3-违反唯一性约束
*/
@Named("UpdateRecordNew")
public static int UpdateRecordNew( 
                 @Named("db") String db,
                  @Named("TblNam") String TblNam,
                 @Named("CndSts") String CndSts 
                ) throws Exception {
 
 // The runner's connection is used for both the metadata lookup and execution.
 SqlRunnerFactory factory = getSqlRunnerFactory();
 SqlRunner runner = factory.getSqlRunner(db); 
 String sqlCmd = genSql(TblNam, CndSts, factory.getConnection(runner));
 Log.info("UpdateRecord SQL=[%s]", sqlCmd);
 int ret = 0;
 try {
   // getPara must run after genSql, which reorders the queue so the SET parameters come before any
   // that were queued earlier.
   if(factory.update(runner, sqlCmd, getPara())==0) ret = 2; /* 2为未找到数据 */
   }catch(SQLException e){
     int errorCode = e.getErrorCode();
     if(errorCode == -803){
       Log.error(e,"SQL[%s]执行失败,违反数据库唯一性约束[主键冲突或唯一索引冲突]!",sqlCmd);
       return 3;
     }
   Log.error(e, "Sql[%s]执行失败", sqlCmd);
   ret = -1;
 }
 return ret;
 
}
/**
 * Builds an UPDATE that sets every metadata column having a non-null Etf value and appends CndSts
 * verbatim as the WHERE condition. In prepared mode, selected by a Boolean true registered for
 * Sql.class in the Context, values become ? placeholders and the parameter queue is rebuilt.
 */
private static String genSql(String TblNam, String CndSts,Connection conn)
    throws Exception {
  if (TblNam == null || CndSts == null) {
    throw new Exception("215110");
  }
  String sqlTblRef = TdArgUtils.getStringNotNull(TblNam).toUpperCase();
  Map colsMap = conn==null?DB.getTableMetaData(sqlTblRef):DB.getTableMetaData(sqlTblRef,conn);
  if (colsMap == null || colsMap.size()==0) throw new SQLException("取表结构失败："+sqlTblRef);
  // SqlBuilder keeps its statement in shared builder state, so BEGIN discards anything left from
  // an earlier build before this UPDATE starts.
  SqlBuilder.BEGIN();
  SqlBuilder.UPDATE(sqlTblRef);
  boolean prepared=false;
  Boolean newParser=Context.getInstance(Boolean.class, Sql.class);
    List<PreparedSqlParser> copy = null;
  // Parameters queued earlier are moved aside so the SET parameters added below take the leading
  // positions, matching the placeholder order in the generated SQL.
  if (newParser!=null && newParser) {
      prepared=true;
      List<PreparedSqlParser> ps=Context.getListInstance(PreparedSqlParser.class);
      if(ps!=null){
          copy = new ArrayList<PreparedSqlParser>(ps.size());
          copy.addAll(ps);
          ps.clear();
      }
  }
  Iterator it = colsMap.entrySet().iterator();
  Map.Entry entry;
  String name, value;
  while (it.hasNext()) {
    entry = (Map.Entry) it.next();
    name = (String) entry.getKey();
    value = Etf.getChildValue(name);
    // Columns without an Etf value are left out of the SET list; in the non-prepared branch values
    // are inlined with escaped quotes.
    if (value != null)
        if (!prepared) SqlBuilder.SET(name + "='" + StringEscapeUtils.escapeSql(value) + "'");
        else {
            SqlBuilder.SET(name + "=?");
            // Each placeholder queues a parser for that column name, typed VARCHAR.
            Context.addInstance(PreparedSqlParser.class, new PreparedSqlParser(name,JdbcType.VARCHAR));
        }
  }
  // Example: columns A and B have Etf values, and one parser P was queued before the call; the
  // queue ends as A, B, P, matching SET A=?, B=? followed by any placeholder in CndSts.
  if(prepared&&copy!=null){
      for(PreparedSqlParser psp:copy){
          Context.addInstance(PreparedSqlParser.class, psp);
      }
      copy.clear();
  }

  SqlBuilder.WHERE(CndSts);
  return SqlBuilder.SQL();
}


/**
 * Runs SqlCmd on the default connection and writes every row into Etf under RecordName, defaulting
 * to ROOT, and the row count into the field named by RecNum. A null or empty result writes count 0
 * and returns 2.
 */
@Named("QueryInGroup")
public static int QueryInGroup( 
                   @Named("SqlCmd") String SqlCmd,
                  @Named("RecordName") @Optional String RecordName,
                  @Named("RecNum") @Optional String RecNum
                  ) throws Exception {
  // RecNum is a field name, not a number; null or blank selects RECNUM.
  if(StringUtils.isEmpty(RecNum)){
      RecNum="RECNUM";
  }
  if (SqlCmd == null) {
    throw new Exception("215110");
  }
  String recName = RecordName;
  if (StringUtils.isEmpty(RecordName)) {
    recName = "ROOT";
  }
  if (Log.isDebugEnabled())
    Log.debug("QueryInGroup执行SQL语句: [" + SqlCmd + "]");
  
  List<Map<String, Object>> queryRs = DB.execQuery(SqlCmd);

  if (queryRs == null || queryRs.size()==0) {
      Etf.setChildValue(RecNum,"0");
      return 2;
  }
  Etf.insert2Etf(recName, queryRs);
  Etf.setChildValue(RecNum,String.valueOf(queryRs.size()));
  return 0;
  
}

/**
 * Same as QueryInGroup on data source db, with the queued parameters bound through getPara.
 */
@Named("QueryInGroupNew")
public static int QueryInGroupNew( 
                  @Named("db") String db,
                   @Named("SqlCmd") String SqlCmd,
                  @Named("RecordName") @Optional String RecordName,
                  @Named("RecNum") @Optional String RecNum
                  ) throws Exception {
  if(StringUtils.isEmpty(RecNum)){
      RecNum="RECNUM";
  }
  if (SqlCmd == null) {
    throw new Exception("215110");
  }
  String recName = RecordName;
  if (StringUtils.isEmpty(RecordName)) {
    recName = "ROOT";
  }
  if (Log.isDebugEnabled())
    Log.debug("QueryInGroup执行SQL语句: [" + SqlCmd + "]");
  SqlRunnerFactory factory = getSqlRunnerFactory();
  SqlRunner runner = factory.getSqlRunner(db);
  List<Map<String, Object>> queryRs = runner.selectAll(SqlCmd,getPara());

  if (queryRs == null || queryRs.size()==0) {
      Etf.setChildValue(RecNum,"0");
      return 2;
  }
  Etf.insert2Etf(recName, queryRs);
  Etf.setChildValue(RecNum,String.valueOf(queryRs.size()));
  return 0;
  
}

/**
 * Commits the default connection when db is null, otherwise the named data source; failures
 * propagate as SQLException, and success returns 0.
 */
@Named("CommitWork")
public static int CommitWork(@Named("db") @Optional String db) throws SQLException {
  if(db==null) DB.commit();
  else DB.commit(db);
  return 0;
}

/**
 * Rolls back the default connection when db is null, otherwise the named data source; failures
 * propagate, and success returns 0.
 */
@Named("RollBackWork")
public static int rollBackWork(@Named("db") @Optional String db) throws SQLException {
  if(db==null)DB.rollback();
  else DB.rollback(db);
  return 0;
}

/**
 * Runs one page of sql on data source db and also writes the total row count into Etf; the Dialect
 * registered in the Context for db turns sql into a limited query.
 */
@Named("PagedQueryNew")
public static int PagedQueryNew( 
                @Named("db") String db,
               @Named("PageNum") String PageNum,
              @Named("NumPerPag") @Optional String NumPerPag,
              @Named("RecordName") @Optional String RecordName,
              @Named("Sql") String sql
               ) throws Exception{
      // PageNum is treated as 1-based and passed minus one, so a missing or non-numeric PageNum
      // becomes 0 and then -1; NumPerPag defaults to 19. Example: PageNum "3" with no NumPerPag
      // calls getLimitString(sql, 2, 19).
      String pageSql=Context.getInstance(Dialect.class,db).getLimitString(sql, NumberUtils.toInt(PageNum, 0)-1, NumberUtils.toInt(NumPerPag,19));
      Log.info("分页SQL[%s]", pageSql);
      // Wrapping sql as derived table A yields one row with a TOLCNT column, which is copied into
      // Etf even when the page itself turns out empty.
      String totalSql = "SELECT COUNT(0) as  TOLCNT  FROM ("+sql+") A";
      SqlRunnerFactory factory = getSqlRunnerFactory();
      SqlRunner runner = factory.getSqlRunner(db);
      // Parameters are drained once and the same array is bound to both statements, since a second
      // getPara call would return an empty array; both statements embed sql, so its placeholders
      // appear in each.
      Object[] para = getPara();
      Etf.insert2Etf(runner.selectOne(totalSql, para));
      List lst=runner.selectAll(pageSql, para);
      if(lst!=null&&lst.size()>0)
      {
        // Page rows go under GRP by default, and their count goes into the fixed field RECNUM, not
        // a caller-chosen name.
        if (RecordName == null) {
          RecordName = "GRP";
        }
          Etf.insert2Etf (RecordName , lst);
          Etf.setChildValue("RECNUM",String.valueOf(lst.size()));  
          return 0;
      }
      return 2;
  }
}
