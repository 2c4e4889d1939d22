/*
 * Wrapper for a response that carries its list of services under the key Services.
 */
package br.com.lanratra.Model.Services;

import java.util.ArrayList;

public class ResponseService {
    private ArrayList<Service> Services;

    public ArrayList<Service> getServices() {
        return Services;
    }
}
