// Stand-in for the host platform's type: reads the rows of a query.
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {
    T handle(ResultSet resultSet) throws Exception;
}
