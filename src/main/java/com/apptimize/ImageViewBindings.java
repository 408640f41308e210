/*
 * Registers two ImageView ViewBindings on a Pipeline, using names from a string table that a
 * static initializer fills once when the class loads. The first is a boolean binding: it parses
 * with ParserFactory.BOOLEAN, leaves the value unconverted and uses a reflective accessor. The
 * second parses a drawable, converts it through the given ImageLoader and applies it with an
 * ImageCallback. It is attached rather than added, then bound with another table entry to
 * Drawable.class.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ImageViewBindings
{

    /**
     * Holds nine entries, at indices 0 to 8, and is assigned only after the decode loop finishes.
     */
    final static String[]decodedStrings;

    // Decodes the XOR-encoded string table used by this class
    static
    {
        String[]decoded=new String[9];
        int index=0;
        String input="";
        int phase=-1;
        // Runs nine passes. Phase -1 falls to default and fills index 0, phases 0 through 7 fill
        // indices 1 through 8, and phase 7 also publishes the array and leaves the loop.
        decodeLoop:for(;true;)
        {
            char[]buf=input.toCharArray();
            int i=0;
            while(i<buf.length)
            {
                // Each character is XORed with one of five keys chosen by its position modulo 5,
                // so the key pattern repeats every five characters.
                buf[i]=(char)((int)(buf[i]^(
                i%5==0?60:
                i%5==1?64:
                i%5==2?9:
                i%5==3?123:
                21)
                ));
                i++;
            }
            String dString=new String(buf).intern();
            switch(phase)
            {
                case 0:{decoded[index]=dString;index=2;input="";phase=1;break;}
                case 1:{decoded[index]=dString;index=3;input="";phase=2;break;}
                case 2:{decoded[index]=dString;index=4;input="";phase=3;break;}
                case 3:{decoded[index]=dString;index=5;input="";phase=4;break;}
                case 4:{decoded[index]=dString;index=6;input="";phase=5;break;}
                case 5:{decoded[index]=dString;index=7;input="";phase=6;break;}
                case 6:{decoded[index]=dString;index=8;input="";phase=7;break;}
                case 7:{decoded[index]=dString;decodedStrings=decoded;break decodeLoop;}
                default:{decoded[index]=dString;index=1;input="";phase=0;break;}
            }
        }
    }
    
    public static void bind(Pipeline pipeline, ImageLoader loader)
    {
        // Boolean binding whose accessor reflects on ImageView with three entries from the table.
        ViewBinding enabledBinding=
            ViewBinding.of(
                decodedStrings[5],
                ParserFactory.BOOLEAN,
                IdentityConverter.of(Boolean.class),
                ReflectiveAccessor.create(ImageView.class, boolean.class, decodedStrings[1], decodedStrings[4], decodedStrings[0]));
        
        pipeline.add(enabledBinding);

        ViewBinding imageBinding=
            ViewBinding.of(
                decodedStrings[8],
                ParserFactory.DRAWABLE,
                ParserFactory.forSource(loader),
                new ImageCallback(loader,
                                  ReflectiveAccessor.create(ImageView.class, Drawable.class, decodedStrings[2], decodedStrings[7], decodedStrings[3])
                                  ));

        // Uses attach instead of add, and the result is then bound to the pipeline with a further
        // table entry as Drawable.
        pipeline.attach(imageBinding).bind(pipeline,decodedStrings[6],Drawable.class);
    }
}
