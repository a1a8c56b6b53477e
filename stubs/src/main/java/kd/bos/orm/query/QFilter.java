/*
 * Stand-in for the business platform (not the platform): a query condition over property paths;
 * the ORM turns it into SQL with its values bound as parameters.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;
import java.util.function.UnaryOperator;

import kd.bos.exception.KDBizException;

public class QFilter {

    private record Term(String property, String cp, Object value) {
    }

    private final List<Term> terms = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        if (!cp.matches("(?i)in|=|<>|!=|<|<=|>|>=")) {
            throw new KDBizException("QFilter: unknown compare type " + cp);
        }
        terms.add(new Term(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        terms.addAll(filter.terms);
        return this;
    }

    /** The terms as SQL, ANDed; column gives the column of a property path, params takes the values. */
    public String toSql(UnaryOperator<String> column, List<Object> params) {
        StringJoiner sql = new StringJoiner(" AND ");
        for (Term term : terms) {
            if ("in".equalsIgnoreCase(term.cp())) {
                Collection<?> values = (Collection<?>) term.value();
                params.addAll(values);
                sql.add(values.isEmpty() ? "1 = 0"
                    : column.apply(term.property()) + " IN (" + String.join(", ", Collections.nCopies(values.size(), "?")) + ")");
            } else {
                params.add(term.value());
                sql.add(column.apply(term.property()) + " " + term.cp() + " ?");
            }
        }
        return sql.toString();
    }
}
