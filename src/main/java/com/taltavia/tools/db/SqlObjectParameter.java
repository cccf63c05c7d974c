package com.taltavia.tools.db;

/**
 * Хранит данные об отдельной переменной типа IN или OUT. Позволяет полностью
 * описать её свойства как метод. SqlObjectParameter хранится в <i>SqlCallBean</i> для
 * удобства работы.
 *
 * @version $Revision: 1.1 $
 */
public class SqlObjectParameter
{
    /**
     * Set once in the constructor; decides whether executeCall binds the value or registers and
     * reads it back.
     */
    private boolean inParameter;
    /**
     * For an OUT parameter this holds the initial value until executeCall overwrites it with the
     * result.
     */
    private Object parameter;
    /**
     * 1-based, matching the '?' position in the call text; SqlCallBean subtracts 1 for its array
     * slot.
     */
    private int parameterIndex;
    private int sqlType;
    /**
     * Used for STRUCT OUT registration and for binding any null IN value.
     */
    private String sqlTypeName;

    /**
     * Конструктор класса.
     *
     * @param inParameter true, если параметр используется для входной переменной
     * @param parameter ссылка на потенциальный входной или выходной объект метода
     * @param parameterIndex индекс переменной в callable statement'е
     * @param sqlType sql тип переменной
     * @param sqlTypeName наименование sql переменной
     */
    public SqlObjectParameter( boolean inParameter, Object parameter,
                               int parameterIndex, int sqlType, String sqlTypeName )
    {
        this.inParameter = inParameter;
        this.parameter = parameter;
        this.parameterIndex = parameterIndex;
        this.sqlType = sqlType;
        this.sqlTypeName = sqlTypeName;
    } // SqlObjectParameter()

    /**
     * Задаёт параметр, если это OUT переменная.
     *
     * @param parameter новое значение параметра
     */
    public void setParameter( Object parameter )
    {
        // IN values are fixed after construction; only OUT values may be replaced, which
        // executeCall does after execution.
        if ( inParameter )
            throw new IllegalStateException( "Данная операция возможна только для out параметров." );
        this.parameter = parameter;
    } // setParameter()

    /**
     * Возвращает признак того, что это IN переменная.
     *
     * @return true, если является IN переменной
     */
    public boolean isInParameter()
    {
        return inParameter;
    } // isInParameter()

    /**
     * Возвращает значение Parameter.
     *
     * @return Object
     */
    public Object getParameter()
    {
        return parameter;
    } // getParameter()

    /**
     * Возвращает значение ParameterIndex.
     *
     * @return int
     */
    public int getParameterIndex()
    {
        return parameterIndex;
    } // getParameterIndex()

    /**
     * Возвращает значение SqlType.
     *
     * @return int
     */
    public int getSqlType()
    {
        return sqlType;
    } // getSqlType()

    /**
     * Возвращает значение SqlTypeName.
     *
     * @return String
     */
    public String getSqlTypeName()
    {
        return sqlTypeName;
    } // getSqlTypeName()

    /**
     * Возвращает версию класса
     *
     * @return class version
     */
    public static String classVersion()
    {
        return "$Id: SqlObjectParameter.java,v 1.1 2005/09/26 05:38:25 devtwo Exp $";
    }

    /**
     * Возвращает текстовое представление объекта.
     *
     * @return toString
     */
    public String toString ()
    {
        // Includes the value itself, and SqlCallBean writes this text to its debug log.
        return new StringBuffer()
                .append("SqlObjectParameter")
                .append("{")
                .append("inParameter=").append(inParameter)
                .append(", ")
                .append("parameter=").append(parameter)
                .append(", ")
                .append("sqlType=").append(sqlType)
                .append(", ")
                .append("sqlTypeName='").append(sqlTypeName).append("'")
                .append(", ")
                .append("parameterIndex=").append(parameterIndex)
                .append("}")
                .toString();
    }

} // SqlObjectParameter
