package com.taltavia.tools.sql;

import com.taltavia.tools.AppErr;
import com.taltavia.tools.log;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import oracle.jdbc.OracleCallableStatement;

/**
*<pre>
*Used to execute stored procedures. Users create StoredProcedure
*object by providing name of module. Then by seting 
*all parameeters including out parameters and requiering all 
*parameters especially out parameters they can execute SP.
*</pre>
 */

public class StoredProcedure{

		/**
		* String contains calling string 
		*/
    private StringBuffer  _callString;
		/**
		* Number of parameters defined in this SP 
		*/
    private int           _paramNum = 0;	

		/**
		* Indicator showing if this SP must return result 
		*/
		protected boolean     _isResultNeeded = false;

		/**
		* Result if packagse have such function 
		*/
		protected String      _returnResult;
		/**
		* Input parameters. Parameter position is hash name, parameter 
		* value is a value
		*/
    private Hashtable _inParameters;
		/**
		* List of Out parameters defined in this SP. Parameter name is hash name
		* parameter vlues id position 
		*/
    private Hashtable _outParameters;
		/**
		* Out parameters types. Position is hash name.
		*/
    protected Hashtable     _outParametersTypes;
		/**
		* Constant for implicite result 
		*/
    protected static final String RESULT_ = "1";
		/**
		* Name of module
		*/
		private String      _moduleName;
		/**
		* Callable statement for this SP 
		*/
    protected volatile CallableStatement  cstmt;

    /**
     * Oracle datanase connection ...
     */
    protected volatile Connection  _connect = null;

		/**
		* If statement is prepared 
		*/
		protected boolean _prepared = false;

		/**
		* Creates StoredProcedure object by specified name. 
		* Implementation does not clarify if this 
		* module is a procedure or function and do not handle
		* result so it must be avoided to the caller
		* @param anName is name of module to call
		*/
    public StoredProcedure(String anName)
			throws AppErr
    {
        _inParameters   = new Hashtable();
        _outParameters  = new Hashtable();
        _outParametersTypes  = new Hashtable();
        _callString     = new StringBuffer();
        _moduleName     = anName;
        _isResultNeeded = false;
        _connect = ConnectionManager.getConnect();

				log.dbg(4,this,"StoredProcedure::StoredProcedure> construct "+_moduleName);
    }

		/**
		* This main purpose of this method is to add prameter to SP.
		* There is the one method for in patameter and nny method for
		* out parameter. A lo of parameters are counted wit this method
		*/
    protected void appendParameter(){
			// if statement was not prepared ...
			if(!_prepared){
        // Placeholders go into the call string only before the first prepare. After that the
        // statement already has them, and set calls only reuse positions.
        if (_paramNum==0)
            _callString.append("?");
        else
            _callString.append(",").append("?");
			}
        _paramNum++;

    }

		/**
		* This method is used to set in parameter to this StoredProcedure object
		* @param name is parameter name in te module
		* @param value is value of parameter as String
		*/
    public StoredProcedure setInParameter(String name,String value){
       	appendParameter();
				String v = value==null?"mc$(null)":value;
      	_inParameters.put(Integer.toString(_paramNum),v);
				log.dbg(4,this,"StoredProcedure::setInParameter>"+name+" ["+v+"]");
      return this;
    }
		/**
		* This method is used to set in parameter to this StoredProcedure object
		* @param name is parameter name in te module
		* @param value is value of parameter as StringBuffer
		*/
    public StoredProcedure setInParameter(String name,StringBuffer value){
				return setInParameter(name,value.toString());
    }
		/**
		* This method is used to set in parameter to this StoredProcedure object
		* @param name is parameter name in te module
		* @param value is value of parameter as int
		*/
    public StoredProcedure setInParameter(String name,int value){
				return setInParameter(name,Integer.toString(value));
    }
    /**
    * Set out parameter
    * @param name is declaration name of out parameter
    */
    public StoredProcedure setOutParameter(String name){
				return setOutParameter(name,Types.VARCHAR);
		}
    /**
    * Set out parameter
    * @param name is declaration name of out parameter
		* @param type is type of varaible
    */
    public StoredProcedure setOutParameter(String name,int type){
        appendParameter();
				String position = Integer.toString(_paramNum);
        _outParameters.put(name,position);
				_outParametersTypes.put(position,new Integer(type));
				return this;
    }
    /**
    * Set in/out parameter
    * @param name is declaration name of out parameter
    * @param value is in parameter value
    */
    public StoredProcedure setInOutParameter(String name,String value){
        appendParameter();
				String v = value==null?"mc$(null)":value;
        _inParameters.put(Integer.toString(_paramNum),v.toString());
        _outParameters.put(name,Integer.toString(_paramNum));
				log.dbg(4,this,"StoredProcedure::setInOutParameter>"+name+" ["+v+"]");
				return this;
    }



		/**
		* Prepare String at the time of creating
		*/
		public StoredProcedure prepareString()
		throws AppErr
		{
			 StringBuffer call = new StringBuffer("{ call ").append(_moduleName);
        if (_paramNum>0)
            call.append("(");
        if (_isResultNeeded)
            call.insert(1,"? = ");
				// _callString holds only the comma-joined placeholders up to here. The prefix and
				// closing text are wrapped around them once, before the first prepare.
				_callString.insert(0,call);
        if (_paramNum>0)
					_callString.append(")");
				_callString.append(" }");

				return this;
		}


		/**
		 * Prepare statement if there is connection ...
		*/
		public StoredProcedure prepareStatement()
		throws AppErr
		{
			  try{
				int i=0; // prepare times ....
				// At most two attempts. A dead connection is replaced before the second one. A
				// discarded package state retries on the same connection. Any other SQLException
				// ends the loop at once.
				while(i++<2){
					log.dbg(5,this,"StoredProcedure::prepareStatement> "+i+" "+getStatement());
        	int resVal = 0;
					try{
        	cstmt = _connect.prepareCall(getStatement());
        	if (_isResultNeeded){
            resVal = 1;
            // When a result is needed, _outParametersTypes must hold a type under RESULT_; a
            // missing entry fails here and comes back as AppErr.
            int type = ((Integer)_outParametersTypes.get(RESULT_)).intValue();
            cstmt.registerOutParameter(resVal,type);
					}

        	Enumeration outP = _outParameters.elements();
        	while (outP.hasMoreElements()){
            String pos = ((String)outP.nextElement());
						try {
							int type = ((Integer)_outParametersTypes.get(pos)).intValue();
            	// Keys are positions stored as strings; resVal shifts them past the result
            	// placeholder.
            	cstmt.registerOutParameter(Integer.parseInt(pos)+resVal,type);
						}
						catch(Exception ex){
            	cstmt.registerOutParameter(Integer.parseInt(pos)+resVal,Types.VARCHAR);
						}
        	}

					_prepared = true;
					break;
				}catch(SQLException ex){
					// reinit situation
					// is it dead connection?
					if(!SqlUtils.isAlive(_connect)){
						log.dbg(5,this,"StoredProcedure::prepareStatement> try to prepare after reconnect");
						ConnectionManager.reconnect();
						_connect = ConnectionManager.getConnect();
					}else if(!SqlUtils.isPackageStateDiscarded(ex)){
							throw ex;
					}
					if(i>=2)
						throw ex;
				}
				} // while
			}catch(Exception ex){
				throw new AppErr(ex,"prepareStatement>Can't prepare statement:"+getStatement());
			}
			return this;
		}


    /**
    *Execute module. If there where in or out parameters they must be set
     */
    public StoredProcedure execute()
		throws AppErr{
      try{
				if(!_prepared){
					if(!getStatement().startsWith("{"))
						prepareString(); // build call string
					prepareStatement();
				}
				// Resets the counter so the next round of set calls, made in the same order, maps
				// onto positions 1, 2, ... again, as the second half of main relies on.
				_paramNum = 0;
				int i = 0; // 2 chances

				while(i++<2){ // execute

					log.dbg(5,this,"StoredProcedure::execute> "+i+" "+getName());

					int ind = 0;
					if (_isResultNeeded)
						ind = 1;
				try{

					Enumeration eIn = _inParameters.keys();
					while(eIn.hasMoreElements()){
						String pos = (String)eIn.nextElement();
						String val = (String)_inParameters.get(pos);
						// The marker stored by the set methods for a null value is sent as a
						// VARCHAR SQL NULL.
						if(val.equals("mc$(null)"))
							cstmt.setNull(Integer.parseInt(pos)+ind,Types.VARCHAR);
						else
							cstmt.setString(Integer.parseInt(pos)+ind,val);
					}

					// On failure executeStatement has already rolled back, so a retry starts a new
					// transaction.
					executeStatement(cstmt);

					if (_isResultNeeded){
						ind = 1;
						_returnResult = cstmt.getString(ind);
					}
					break;
				}catch(SQLException ex){
					log.err(this,"StoredProcedure::execute> try to qualify err:"+ex);
					ex.printStackTrace();
					if(i>=2)
						throw ex;

					// reinit situation
					// is it dead connection?
					if(!SqlUtils.isAlive(_connect)){
						log.dbg(5,this,"StoredProcedure::execute> try to execute after reconnect");
						ConnectionManager.reconnect();
						_connect = ConnectionManager.getConnect();
						prepareStatement();
					}else if(SqlUtils.isPackageStateDiscarded(ex)){
						// package was discarded
						log.dbg(5,this,"StoredProcedure::execute> try to execute after reconnect");
						ConnectionManager.reconnect();
						_connect = ConnectionManager.getConnect();
						prepareStatement();
					}else
							throw ex;
				}
				} // while
      }catch(Exception ex){
        throw new AppErr(ex,"Can't execute statement:"+getStatement());
      }
			return this;
    }

    /**
    *Return out parameter as String
    */
    public String getOutParameter(String name)
		throws AppErr
		{
			try{
      	// An unknown name gives a null position, which parseInt rejects; the error is thrown as
      	// AppErr.
      	int pos = Integer.parseInt((String)_outParameters.get(name));
				// Out positions are stored without the result shift. With a result, the third
				// parameter is read from index 4.
				if (_isResultNeeded)
            pos++;
      	String v =  cstmt.getString(pos);
				log.dbg(4,this,"StoredProcedure::getOutParameter>"+name+" ["+v+"]");
      	return v;
			}catch(Exception ex){
        throw new AppErr(ex,"Can't get out parameter:"+name);
			}

    }

    /**
    *Return out parameter as Date
    */
    public Date getOutParameterDate(String name)
		throws AppErr
		{
			try{
      	int pos = Integer.parseInt((String)_outParameters.get(name));
				if (_isResultNeeded)
            pos++;
      	Date v =  cstmt.getTimestamp(pos);
				log.dbg(4,this,"StoredProcedure::getOutParameterDate>"+name+" ["+v+"]");
      	return v;
			}catch(Exception ex){
        throw new AppErr(ex,"Can't get out parameter:"+name);
			}

    }



    /**
    *Return out parameter as Resultset
    */
     public ResultSet getOutParameterCursor(String name)
		throws AppErr
		{
			try{
      	int pos = Integer.parseInt((String)_outParameters.get(name));
      	if (_isResultNeeded)
            pos++;
      	// Needs the Oracle driver's statement class; the cast fails with any other
      	// CallableStatement.
      	ResultSet v =  ((OracleCallableStatement)cstmt).getCursor(pos);
				log.dbg(4,this,"StoredProcedure::getOutParameterCursor>"+name+" ["+v+"]");
      	return v;
			}catch(Exception ex){
        throw new AppErr(ex,"Can't get out parameter:"+name);
			}

    }



    /**
    * Return string analog of stored procedure
    */
    public String getStatement(){
        return _callString.toString();
    }


		/**
		* Close all resources assigned to this stored procedure
		*/
    public StoredProcedure close(){
        // After close the maps and call string are null, so this object cannot be reused. finalize
        // may call close a second time; every step guards or swallows errors.
        _callString = null;
        _inParameters = null;
        _outParameters = null;
        try{
            if (cstmt!=null){
                cstmt.close();
                cstmt = null;
            }
        }catch(Exception ex){}
        try{
            if (_connect!=null){

                // The connection goes back to ConnectionManager, not closed here.
                ConnectionManager.releaseConnect(_connect);
            }
            _connect = null;
        }catch(Exception ex){}

				return this;
    }



    /**
    * Standard Object method
    */
    protected void finalize() throws Throwable{
       close();
       super.finalize();
    }
		/**
		* Rolls back the current transaction, ignoring errors
		*/
		public StoredProcedure rollback(){
			try{
				log.dbg(3,this,"StoredProcedure::rollback>");
				// Errors are swallowed so that a failing rollback in executeStatement does not
				// replace the original SQLException.
				_connect.rollback();
			}catch(Exception ex){}

			return this;
		}
		/**
		* Commits the current transaction
		*/
		public StoredProcedure commit()
		throws AppErr{
			try{
				log.dbg(3,this,"StoredProcedure::commit>");
				_connect.commit();
			}catch(Exception ex){
				throw new AppErr(ex,"StoredProcedure::commit> unexpected error.");
			}

			return this;
		}
		/**
		* Executes the statement, rolling back on failure
		*/
		public StoredProcedure executeStatement(CallableStatement stmt)
		throws SQLException{
			try{
				stmt.execute();
			}catch(SQLException ex){
				rollback();
				throw ex;
			}

			return this;
		}
		/**
		* Executes the statement
		*/
		public StoredProcedure executeComitted()
		throws AppErr{
			try{
				// Only runs execute and rewraps its errors; no commit is issued here.
				this.execute();
			}catch(Exception ex){
				throw new AppErr(ex,"StoredProcedure::executeComitted> unexpected error");
			}

			return this;
		}

		public String getName(){
			return _moduleName;
		}




		public static void main(String[] args)
		throws Exception
		{
			try{
				StoredFunction sp = new StoredFunction("MC$TEST.MC$FUNC");
				sp.setInParameter("param1","1");
				sp.setOutParameter("param2");
				sp.setInOutParameter("param3","3");
				sp.execute();
				String p2 = sp.getOutParameter("param2");
				String p3 = sp.getOutParameter("param3");
				System.out.println("p2:"+p2+" p3:"+p3+"ret:"+sp.getReturnString());
				sp.setInParameter("param1","next1");
				sp.setOutParameter("param2");
				sp.setInOutParameter("param3","next3");
				sp.execute();
				p2 = sp.getOutParameter("param2");
				p3 = sp.getOutParameter("param3");
				System.out.println("p2:"+p2+" p3:"+p3+"ret:"+sp.getReturnString());
			}catch(Exception ex){
				ex.printStackTrace();
				
			}finally{
				ConnectionManager.close();
			}

		}



}
