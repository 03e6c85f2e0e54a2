package AltaVia;

import java.util.Hashtable;
import java.util.List;

/**
 * Converts the row at hand of the rows a statement writes (INSERT INTO t (a, b) SELECT x, y FROM [t#TEMP], or the
 * rows of an UPDATE's or DELETE's filter query) as EntityConverter converts a statement's VALUES: each column
 * takes the value of the row's column the SELECT names in its place (a SELECT * the column of its own name).
 */
public class ProcessingEntityConverter extends EntityConverter
{
   private final RowProcessor processor;

   protected ProcessingEntityConverter(Builder builder)
   {
      super(builder);
      this.processor = builder.getProcessor();
   }

   @Override
   public void buildProperties(Hashtable<String, PropertyInfo> properties) throws MetadataException
   {
      checkNotClosed();
      QueryText statement = query;
      AbstractTableState source = Checks.toSelect(statement.getStatement());
      InsertStatement insert = statement.getInsert();
      List<Expression> selected = source.getColumns();
      List<Expression> columns = insert != null && !insert.getColumns().isEmpty() ? insert.getColumns() : selected;
      InsertStatement row = new InsertStatement(null);
      row.setTable(statement.getStatement().getTable());
      try
      {
         if (!processor.isReady())
            throw new MetadataException("", "There is no row to convert.");
         for (int i = 0; i < columns.size(); i++)
         {
            String name = columns.get(i).getName();
            if (columns.get(i) instanceof WildcardColumn)
               throw ExceptionFactory.create(393220, "A statement that reads SELECT * must name its columns.");
            Expression from = i < selected.size() ? selected.get(i) : null;
            row.getColumns().add(new ColumnReference(null, name));
            row.getValues().add(new ExpressionSource(LiteralType.STRING,
                  processor.process(from == null || from instanceof WildcardColumn ? name : from.getName())));
         }
      } catch (MetadataException e)
      {
         throw e;
      } catch (Exception e)
      {
         throw ExceptionFactory.wrap(e);
      }
      query = new QueryText(row);
      try
      {
         super.buildProperties(properties);
      } finally
      {
         query = statement;
      }
   }
}
