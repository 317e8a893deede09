package com.ghgande.j2mod.modbus.io;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;

/**
 * This interface must be implemented by those classes that handle
 * process images with registers of undefined word sizes.
 */
@Deprecated
public interface NonWordDataHandler {

    /**
     * Get the data contained in this handler.
     *
     * @return the data as <tt>byte[]</tt>.
     */
    public byte[] getData();

    /**
     * Method filling the process image with serial data.
     *
     * @param serialIn the <tt>DataInput</tt> to read from.
     * @param bc
     * @param ref the start offset within the internal data store.
     *
     * @throws java.io.IOException if an I/O related error occurs.
     * @throws java.io.EOFException if the end of the input stream has been reached.
     */
    public void readData(DataInput serialIn, int bc, int ref)
            throws IOException, EOFException;

    /**
     * Returns the data length in words.
     *
     * @return the number of words as <tt>int</tt>.
     */
    public int getWordCount();

    /**
     * Method invoked by transports in order to commit register updates.
     * <p>
     * The method return the number of modified registers, if the process image supports that, otherwise 0.
     *
     * @return the number of modified registers as <tt>int</tt>.
     */
    public int commitUpdate();

    /**
     * Method invoked by transports to prepare the data for writing.
     * Any modelling or masking of the data can be done here.
     *
     * @param ref the offset within the data store.
     * @param count the number of bytes.
     */
    public void prepareData(int ref, int count);

}
