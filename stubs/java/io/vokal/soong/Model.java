// Stand-in for the Soong SQLite model library (io.vokal.soong): the base class of a stored model.
package io.vokal.soong;

/**
 * A model stored by {@link SoongDatabase}: one row of the table named after its class. {@code _id}
 * is the row id, 0 until the model has been saved or when it was not read from the database.
 */
public class Model {
    public long _id;
}
