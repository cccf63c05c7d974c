package com.taltavia.tools.db;

import com.taltavia.tools.udt.DataHolder;
import com.taltavia.tools.utils.StringUtils;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Хранит проинициализированный SQL call вместе с параметрами.
 *
 * @version $Revision: 1.8 $
 */
public class SqlCallBean
{
    /**
     * Параметры вызова хранимой процедуры.
     */
    private SqlObjectParameter objectParameters[];

    /**
     * Текст вызова процедуры.
     */
    private String sqlCall;

    /**
     * "Системный" логгер.
     */
    private Logger syslog = Logger.getLogger(SqlCallBean.class);

    /**
     * Логгер предназначеннный для диагностирования ошибок в базе.
     */
    private final Logger logger = Logger.getLogger("BUGFIX_TRACE.database");

    /**
     * Конструктор класса. Проводит подготовку и инициализацию внутренних
     * данных (parameters).
     *
     * @param sqlCall текст SQL call
     */
    public SqlCallBean( String sqlCall )
    {
        this.sqlCall = sqlCall;
        // One slot per '?' in the call text, e.g. "{call p(?, ?, ?)}" gives 3 slots; all of them
        // must be filled through addParameter before executeCall, or check() rejects the call.
        objectParameters = new SqlObjectParameter[ StringUtils.countMatches(sqlCall, "?") ];
    }

    /**
     * Проверяет корректность инициализации вызова SQL.
     *
     * @throws IllegalArgumentException если в ходе проверки была обнаружена
     * какая-либо ошибка
     */
    private void check() throws IllegalArgumentException
    {
        // Runs before the connection is touched, so a half-filled call fails without preparing a
        // statement.
        if ( objectParameters == null ) throw new IllegalArgumentException();
        for ( int i = 0; i < objectParameters.length; i++ ) {
            if ( objectParameters[i] == null )
                throw new IllegalArgumentException( "Один или более " +
                        "параметров нулевые" );
        } // for
    } // check()

    /**
     * Добавляет параметр к вызову SQL Call.
     *
     * @param parameter входной параметр вызова
     */
    public void addParameter( SqlObjectParameter parameter )
    {
        // Indexes are 1-based as in JDBC, so index 1 goes to slot 0; index 0 or one above the '?'
        // count throws ArrayIndexOutOfBoundsException, and a repeated index replaces the earlier
        // parameter.
        objectParameters[ parameter.getParameterIndex() - 1 ] = parameter;
    } // addParameter()

    /**
     * Получает значение параметра с указанным индексом parameterIndex.
     * Данный параметр должен быть зарегистрирован как OUT.
     *
     * @param parameterIndex индекс параметра, значение которой необходимо
     * получить
     * @return значение параметра, соответствующее заданному parameterIndex
     */
    public Object getOutParameter( int parameterIndex )
    {
        // An unfilled slot throws NullPointerException; before executeCall this returns the value
        // given to the constructor.
        if ( objectParameters[parameterIndex-1].isInParameter() )
        throw new IllegalArgumentException ("Данный индекс используется для " +
        "IN параметра") ;

        return objectParameters[parameterIndex-1].getParameter();
    }

    /**
     * Производит вызов SQL call.
     *
     * @param connection соединение с БД для формирования запроса
     * @throws SQLException если соединение закрыто или вызов завершился ошибкой
     */
    public void executeCall( Connection connection ) throws SQLException
    {
        check();
        if ( connection == null || connection.isClosed() )
            throw new SQLException( "Коннект закрыт" );
        // Read once, before the loop, so the STRUCT check below sees the map of this connection.
        Map map = connection.getTypeMap();
        if ( logger.isDebugEnabled() ) logger.debug( "executeCall : <- " );
        if ( syslog.isDebugEnabled() ) syslog.debug( "executeCall : <- " + 
                this.toString() );
        CallableStatement cstmt = null;
        SqlObjectParameter parameter;

        try
        {
            cstmt = connection.prepareCall( sqlCall );

            // инициализация входных и выходных параметров метода
            for ( int i = 0; i < objectParameters.length; i++ )
            {
                parameter = objectParameters[i];

                if ( parameter.isInParameter() )
                {
                    // A non-null STRUCT IN value must be a DataHolder and is bound to this
                    // connection; without a non-empty type map the call stops here and the
                    // statement is still closed in finally.
                    if ( parameter.getSqlType() == Types.STRUCT &&
                            parameter.getParameter() != null )
                    {
                        // проинициализируем при помощи нового connection'а
                        DataHolder dh = (DataHolder)parameter.getParameter();
                        if(map == null || map.size() == 0)
                        {
                            throw new SQLException( "Connection не имеет TypeMap's" );
                        }
                        dh.init( connection );
                    } // if

                    // A null IN value is bound as a null of the parameter's SQL type, with the
                    // type name for STRUCT; INTEGER expects an Integer and VARCHAR a String, or
                    // ClassCastException is thrown.
                    if ( parameter.getParameter() == null )
                    {
                        if ( parameter.getSqlType() == Types.STRUCT )
                            cstmt.setNull( parameter.getParameterIndex(),
                                    Types.STRUCT, parameter.getSqlTypeName() );
                        else
                            cstmt.setNull( parameter.getParameterIndex(),
                                    parameter.getSqlType() );
                    }
                    else if ( parameter.getSqlType() == Types.INTEGER )
                        cstmt.setInt( parameter.getParameterIndex(),
                                ((Integer)parameter.getParameter()).intValue() );
                    else if ( parameter.getSqlType() == Types.VARCHAR )
                        cstmt.setString( parameter.getParameterIndex(),
                                (String)parameter.getParameter() );
                    else
                        cstmt.setObject( parameter.getParameterIndex(),
                                parameter.getParameter(), parameter.getSqlType() );
                } // if
                else {
                    // STRUCT OUT parameters need the SQL type name to register.
                    if ( parameter.getSqlType() == Types.STRUCT )
                        cstmt.registerOutParameter(parameter.getParameterIndex(),
                                parameter.getSqlType(), parameter.getSqlTypeName());
                    else
                        cstmt.registerOutParameter(parameter.getParameterIndex(),
                                parameter.getSqlType());
                } // else
            } // for

            if ( logger.isDebugEnabled() ) logger.debug("execute : <- ");
            syslog.debug("execute : <-");
            cstmt.execute();
            syslog.debug("execute : ->");
            if ( logger.isDebugEnabled() ) logger.debug("execute : -> ");

            // Only STRUCT, INTEGER and VARCHAR/CHAR OUT values are copied back; other types keep
            // their previous value, and an SQL NULL INTEGER comes back as 0 from getInt.
            for( int i = 0; i < objectParameters.length; i++ )
            {
                parameter = objectParameters[i];

                if ( !parameter.isInParameter() )
                {
                    if ( parameter.getSqlType() == Types.STRUCT )
                    {
                        parameter.setParameter( cstmt.getObject(parameter.getParameterIndex()) );
                    } // if STRUCT
                    if ( parameter.getSqlType() == Types.INTEGER )
                    {
                        parameter.setParameter( new Integer(cstmt.getInt(parameter.getParameterIndex())) );
                    } // if INTEGER
                    if ( parameter.getSqlType() == Types.VARCHAR ||
                            parameter.getSqlType() == Types.CHAR )
                    {
                        parameter.setParameter( cstmt.getString(parameter.getParameterIndex()) );
                    } // if VARCHAR/CHAR
                    syslog.debug( "got out parameter: parameterIndex=" + parameter.getParameterIndex() + ", object=" +parameter.getParameter() );
                } // if
            } // for

            if ( syslog.isDebugEnabled() ) syslog.debug( "executeCall : -> " );
        }
        catch ( SQLException ex )
        {
            // Logged and rethrown unchanged, so callers see the driver's exception.
            syslog.error( ex.getMessage(), ex );
            throw ex;
        }
        finally
        {
            // The statement is closed only while the connection is open; the connection itself is
            // never closed here and stays with the caller.
            if ( connection != null && !connection.isClosed() && cstmt != null )
                cstmt.close();
        }
        if ( logger.isDebugEnabled() ) logger.debug( "executeCall : -> " );
    } // executeCall()

    /**
     * Возвращает версию класса.
     *
     * @return version string
     */
    public static String classVersion()
    {
        return "$Id: SqlCallBean.java,v 1.8 2010/02/04 04:53:08 devone Exp $";
    }

    /**
     * Возвращает текстовое представление объекта.
     *
     * @return toString
     */
    public String toString ()
    {
        return new StringBuffer()
                .append("SqlCallBean")
                .append("{")
                .append("objectParameters=").append(objectParameters == null ? null : Arrays.asList(objectParameters))
                .append(", ")
                .append("sqlCall='").append(sqlCall).append("'")
                .append("}")
                .toString();
    }

} // SqlCallBean
