/*
 * Applies a finite impulse response filter using a circular history of the last n_tap inputs. Both
 * methods share that history, so successive calls form one continuous stream, and coeff needs at
 * least n_tap entries.
 */
package com.peltaren.android.hs3;

public class FIRFilter
{
        private float buf[];
        private int in_idx = 0;
        private int n_tap;

        FIRFilter(int n_tap)
        {
                this.n_tap = n_tap;
                buf = new float[n_tap];
        }

        public float do_filter(float x,float[] coeff)
        {
                int i,j;
                double y = 0.0;

                // coeff[i] weights the sample i steps older than this one: with n_tap 3 and in_idx
                // 1, j reads slots 1, 0, then wraps to 2.
                buf[in_idx] = x;

                j = in_idx;
                for(i = 0; i < n_tap; i++)
                {
                        if(j < 0) j += n_tap;
                        y += coeff[i] * buf[j--];
                }

                in_idx++;
                if(in_idx >= n_tap) in_idx -= n_tap;

                return((float)y);
        }
    public void do_filter(float[] x,int len,float[] coeff)
    {
        int i,j,k;
        double y;

        for(k = 0; k < len; k++)
        {
            y = 0.0;
            j = in_idx;

            buf[in_idx] = x[k];

            for(i = 0; i < n_tap; i++)
            {
                if(j < 0) j += n_tap;
                y += coeff[i] * buf[j--];
            }

            in_idx++;
            if(in_idx >= n_tap) in_idx -= n_tap;
            
            x[k] = (float)y;
        }
    }
}
