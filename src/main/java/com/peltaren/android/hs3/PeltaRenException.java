/*
 * Checked exception that carries only a message string.
 */
package com.peltaren.android.hs3;

public class PeltaRenException extends Exception
{
        static final long serialVersionUID = 0;

        public PeltaRenException(String s)
        {
                super(s);
        }
}
