/*
 * Holds a list of PublicationItem entries in one private field.
 */
package br.com.lanratra.Model;

import java.util.ArrayList;

public class ResponseFavorites {
    private ArrayList<PublicationItem> Post;
}
